/*
 * Converts one code-page-437 character code to a Latin-1 code through a single static switch with
 * no state; any int is accepted and the result is an int.
 */
package app.accounting;

public class Cp437 {

  // Aproxima caracteres de la página 437 a Latin-1; los de marcos
  // pasan a '|', '+' o '-'. Los no listados se devuelven igual.
  public static int toLatin1(int cp) {
    // Every code below 128, negative values included, is returned unchanged before the switch.
    if (cp < 128){
      return cp;
    }
    switch (cp) {
      case 128: return 199;
      case 129: return 252;
      case 130: return 233;
      case 132: return 228;
      case 133: return 224;
      case 135: return 231;
      case 137: return 235;
      case 138: return 232;
      case 139: return 239;
      case 141: return 236;
      case 142: return 196;

      case 144: return 201;
      case 148: return 246;
      case 149: return 242;
      case 151: return 249;
      case 153: return 214;
      case 154: return 220;

      case 160: return 225;
      case 161: return 237;
      case 162: return 243;
      case 163: return 250;
      case 164: return 241;
      case 165: return 209;
      case 166: return 170;
      case 167: return 186;
      case 168: return 191;
      case 169: return 174;
      case 171: return 189;
      case 172: return 188;
      case 173: return 161;
      // Stacked case labels fall through to one shared return.
      case 179: case 180: case 185: case 186:
      case 195: case 204:
        return 124;
      case 181: return 193;
      case 183: return 192;
      case 184: return 169;
      case 187: case 188: case 191: case 192:
      case 197: case 200: case 201: case 206:
      case 217: case 218:
        return 43;

      case 193: case 194: case 196: case 202:
      case 203: case 205:
        return 45;

      case 211: return 203;
      case 212: return 200;
      case 214: return 205;
      case 216: return 207;

      case 222: return 204;

      case 224: return 211;
      case 227: return 210;
      case 233: return 218;
      case 235: return 217;
      case 239: return 180;

      case 243: return 190;
      case 248: return 176;
      case 249: return 168;
      case 250: return 183;
      case 251: return 185;
      case 252: return 179;
      case 253: return 178;
      case 255: return 32; // No-break space
    }

    // Also reached by values above 255, which come back unchanged.
    return cp;
  }
}
