/*
 * Translates account codes from one numbering to another by replacing a leading prefix of three or
 * four characters. A static table maps prefix strings to replacement strings. It is filled once
 * during class initialization, first from the built-in list and then from an optional CSV file
 * whose rows override built-in keys. equivalentAccount looks up the four-character prefix, falls
 * back to the three-character one, and rebuilds a code of the same length as its input in a shared
 * StringBuilder guarded by a static mutex. It throws SQLException when neither prefix is known.
 */
package app.accounting;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import client.jdbc.DatabaseCopier;
import lib.util.Mutex;
import lib.util.MutexGuard;

/**
 * Only static members are declared; the whole translation runs through equivalentAccount and the
 * table filled by the static initializer.
 */
public class AccountEquivalence extends DatabaseCopier
{
  /**
   * Serializes every call to equivalentAccount, so concurrent callers never interleave writes to
   * the shared buffer.
   */
  private final static Mutex connectionProvider = new Mutex();

  /**
   * Raw HashMap from source prefix to target prefix, both held as decimal strings so keys can be
   * matched directly against account.substring results. It is written only by addMapping during
   * class initialization and afterwards only read; for a repeated key the later put wins.
   */
  private final static HashMap equivalences = new HashMap ();

  /**
   * Built-in mappings are registered before the file is read, so any CSV row with the same source
   * number replaces the entry set here.
   */
  static
  {
    // Four-digit keys keep the account's tail after four characters: 1001 maps account 10015 to
    // 1000 plus 5, giving 10005, and an identity entry such as 1000 to 1000 leaves the code
    // unchanged but still counts as a match instead of throwing.
    addMapping(1000, 1000);
    addMapping(1001, 1000);
    addMapping(1002, 1000);
    addMapping(1003, 1000);

    addMapping(101, 101);
    addMapping(102, 102);

    addMapping(110, 110);
    // Many unrelated prefixes below share the five-character target 11300, and since such targets
    // are padded or cut rather than joined to the account's tail, every code under them collapses
    // to 11300 followed by zeros.
    addMapping(111, 11300);
    addMapping(112, 112);
    addMapping(113, 114);
    addMapping(114, 1140);
    addMapping(115, 1144);
    addMapping(116, 1141);
    addMapping(117, 113);
    addMapping(118, 1142);
    addMapping(119, 119);
    addMapping(120, 120);
    addMapping(121, 121);
    addMapping(122, 118);
    addMapping(129, 129);

    addMapping(1300, 1300);
    addMapping(1301, 1300);

    addMapping(131, 131);

    addMapping(135, 11300);
    addMapping(136, 11300);

    addMapping(140, 140);
    addMapping(141, 141);
    addMapping(142, 142);
    addMapping(143, 143);
    addMapping(144, 143);

    addMapping(150, 1770);
    addMapping(151, 1770);

    addMapping(155, 179);

    addMapping(1600, 1633);
    addMapping(1609, 1633);
    // A three-digit key with a four-digit target consumes the account's fourth character: 16120
    // has no 1612 entry, matches 161, and becomes 1634 plus the tail 0, giving 16340.
    addMapping(161, 1634);
    addMapping(162, 1603);
    addMapping(163, 1604);
    addMapping(164, 1613);
    addMapping(165, 1614);

    addMapping(1700, 1700);
    addMapping(1709, 1700);
    addMapping(171, 171);
    addMapping(172, 172);
    addMapping(173, 173);
    addMapping(174, 175);

    addMapping(180, 180);
    addMapping(185, 185);

    addMapping(190, 103);
    addMapping(191, 103);
    addMapping(192, 103);
    addMapping(193, 104);
    addMapping(194, 104);
    addMapping(195, 104);
    addMapping(196, 103);

    addMapping(198, 108);
    addMapping(199, 109);

    addMapping(200, 11300);
    addMapping(201, 11300);
    addMapping(202, 11300);

    // These two keys have no three-digit 210 sibling, so an account starting 2102 matches neither
    // prefix and equivalentAccount throws.
    addMapping(2100, 2000);
    addMapping(2101, 2000);
    addMapping(211, 202);
    addMapping(212, 203);
    addMapping(213, 204);
    addMapping(214, 205);
    addMapping(215, 206);

    addMapping(217, 11300);

    addMapping(219, 209);
    addMapping(220, 210);
    addMapping(221, 211);
    addMapping(222, 212);
    addMapping(223, 213);
    addMapping(224, 214);
    addMapping(225, 215);
    addMapping(226, 216);
    addMapping(227, 217);
    addMapping(228, 218);
    addMapping(229, 219);

    addMapping(230, 230);
    addMapping(231, 231);
    addMapping(232, 232);
    addMapping(233, 233);

    addMapping(237, 237);
    addMapping(239, 239);

    addMapping(240, 2403);
    addMapping(241, 2404);
    addMapping(242, 2413);
    addMapping(243, 2414);
    addMapping(244, 2423);
    addMapping(245, 2424);
    addMapping(246, 2423);
    addMapping(247, 2424);
    addMapping(248, 2493);
    addMapping(249, 2494);
    addMapping(250, 2500);
    addMapping(251, 251);

    addMapping(252, 252);
    addMapping(253, 253);
    addMapping(254, 254);
    addMapping(256, 252);
    addMapping(257, 252);

    addMapping(258, 258);
    addMapping(259, 259);

    addMapping(260, 260);
    addMapping(265, 265);

    addMapping(270, 11300);
    addMapping(271, 11300);
    addMapping(272, 11300);

    addMapping(2810, 2800);
    addMapping(2811, 2802);
    addMapping(2812, 2803);
    addMapping(2813, 2040);
    addMapping(2814, 2805);
    addMapping(2815, 2806);
    addMapping(2821, 2811);
    addMapping(2822, 2812);
    addMapping(2823, 2813);
    addMapping(2824, 2814);
    addMapping(2825, 2815);
    addMapping(2826, 2816);
    addMapping(2827, 2817);
    addMapping(2828, 2818);
    addMapping(2829, 2819);

    addMapping(291, 290);
    addMapping(292, 291);

    addMapping(2930, 2933);
    addMapping(2935, 2943);
    addMapping(2941, 2934);
    addMapping(2946, 2944);
    addMapping(295, 2953);
    addMapping(296, 2954);

    addMapping(297, 297);
    addMapping(298, 298);

    addMapping(300, 300);
    addMapping(301, 301);

    addMapping(310, 310);
    addMapping(311, 311);

    addMapping(320, 320);
    addMapping(321, 321);
    addMapping(322, 322);
    addMapping(325, 325);
    addMapping(326, 326);
    addMapping(327, 327);
    addMapping(328, 328);

    addMapping(330, 330);
    addMapping(331, 331);

    addMapping(340, 340);
    addMapping(341, 341);

    addMapping(350, 350);
    addMapping(351, 351);

    addMapping(360, 360);
    addMapping(361, 361);

    addMapping(365, 365);
    addMapping(366, 366);
    addMapping(368, 368);
    addMapping(369, 369);

    addMapping(390, 390);
    addMapping(391, 391);
    addMapping(392, 392);
    addMapping(393, 393);
    addMapping(394, 394);
    addMapping(395, 395);
    addMapping(396, 396);

    addMapping(4000, 4000);
    addMapping(4004, 4004);
    addMapping(4009, 4009);
    addMapping(401, 401);

    addMapping(4020, 4030);
    addMapping(4021, 4031);
    addMapping(4024, 4034);
    addMapping(4026, 4036);
    addMapping(4029, 4039);
    addMapping(403, 404);

    addMapping(406, 406);
    addMapping(407, 407);

    addMapping(4100, 4100);
    addMapping(4104, 4104);
    addMapping(4109, 4109);
    addMapping(411, 411);

    addMapping(419, 419);
    addMapping(4300, 4300);
    addMapping(4301, 4304);
    addMapping(4309, 4309);
    addMapping(4310, 4310);
    addMapping(4311, 4311);
    addMapping(4312, 4312);
    addMapping(4315, 4315);

    addMapping(4320, 4330);
    addMapping(4321, 4331);
    addMapping(4324, 4334);
    addMapping(4326, 4337);
    addMapping(4329, 4339);
    addMapping(433, 434);
    // Each lookup is a single step, not a chain: an account starting 435 becomes 436 plus its tail
    // even though 436 is itself a key mapping to 437.
    addMapping(435, 436);
    addMapping(436, 437);
    addMapping(437, 438);

    addMapping(4400, 4400);
    addMapping(4404, 4404);
    addMapping(4409, 4409);
    addMapping(4410, 4410);
    addMapping(4411, 4411);
    addMapping(4412, 4412);
    addMapping(4415, 4415);

    addMapping(445, 446);
    addMapping(449, 449);

    addMapping(460, 460);
    addMapping(465, 465);

    addMapping(4700, 4700);
    addMapping(4708, 4708);
    addMapping(4709, 4709);
    addMapping(471, 471);
    addMapping(472, 472);
    addMapping(473, 473);
    addMapping(4740, 4740);
    addMapping(4745, 4745);
    addMapping(4750, 4750);
    addMapping(4751, 4751);
    addMapping(4752, 4752);
    addMapping(4758, 4758);
    addMapping(476, 476);
    addMapping(477, 477);
    addMapping(478, 478);
    addMapping(479, 479);
    addMapping(480, 480);
    addMapping(485, 485);
    addMapping(490, 490);
    addMapping(493, 4933);
    addMapping(494, 4934);
    addMapping(499, 4999);

    addMapping(500, 500);
    addMapping(501, 500);
    addMapping(505, 505);
    addMapping(506, 506);
    addMapping(5090, 5090);
    addMapping(5091, 5091);
    addMapping(5095, 5095);

    addMapping(5100, 5133);
    addMapping(5109, 5133);
    addMapping(511, 5134);
    addMapping(5120, 5103);
    addMapping(5128, 5103);
    addMapping(5129, 5103);
    addMapping(513, 5104);

    addMapping(514, 5113);
    addMapping(515, 5114);

    addMapping(516, 5143);
    addMapping(517, 5144);
    addMapping(5200, 5200);
    addMapping(5201, 5201);
    addMapping(5208, 5208);
    addMapping(521, 521);

    addMapping(523, 523);
    addMapping(524, 525);
    addMapping(525, 526);
    addMapping(526, 527);
    addMapping(527, 528);

    addMapping(530, 5303);
    addMapping(531, 5304);
    addMapping(532, 5313);
    addMapping(533, 5314);
    addMapping(534, 5323);
    addMapping(535, 5324);

    addMapping(5360, 5333);
    addMapping(5361, 5343);
    addMapping(537, 5334);
    addMapping(538, 5393);
    addMapping(539, 5394);

    addMapping(5400, 5400);
    addMapping(5401, 5400);
    addMapping(5409, 5400);

    addMapping(541, 541);
    addMapping(542, 542);
    addMapping(543, 543);
    addMapping(544, 544);
    addMapping(545, 545);
    addMapping(546, 546);
    addMapping(547, 547);
    addMapping(548, 548);
    addMapping(549, 549);
    addMapping(550, 550);
    addMapping(551, 5523);
    addMapping(552, 5524);
    addMapping(553, 551);
    addMapping(555, 555);
    addMapping(5560, 5563);
    addMapping(5561, 5564);
    addMapping(5562, 5566);
    addMapping(557, 557);
    addMapping(558, 558);
    addMapping(560, 560);
    addMapping(561, 561);
    addMapping(565, 565);
    addMapping(566, 566);
    addMapping(570, 570);
    addMapping(571, 571);
    addMapping(572, 572);
    addMapping(573, 573);
    addMapping(574, 574);
    addMapping(575, 575);
    addMapping(580, 567);
    addMapping(585, 568);
    addMapping(593, 5933);
    addMapping(594, 5934);
    addMapping(595, 5953);
    addMapping(596, 5954);
    addMapping(597, 597);
    addMapping(598, 598);

    addMapping(600, 600);
    addMapping(601, 601);
    addMapping(602, 602);
    addMapping(607, 607);
    addMapping(6080, 6080);
    addMapping(6081, 6081);
    addMapping(6082, 6082);

    addMapping(6090, 6090);
    addMapping(6091, 6091);
    addMapping(6092, 6092);
    addMapping(610, 610);
    addMapping(611, 611);
    addMapping(612, 612);

    addMapping(620, 620);
    addMapping(621, 621);
    addMapping(622, 622);
    addMapping(623, 623);
    addMapping(624, 624);
    addMapping(625, 625);
    addMapping(626, 626);
    addMapping(627, 627);
    addMapping(628, 628);
    addMapping(629, 629);
    addMapping(630, 630);
    addMapping(631, 631);
    addMapping(633, 633);

    addMapping(6341, 6341);
    addMapping(6342, 6342);
    addMapping(636, 636);
    addMapping(638, 638);
    addMapping(6391, 6391);
    addMapping(6392, 6392);
    addMapping(640, 640);
    addMapping(641, 641);
    addMapping(642, 642);
    addMapping(643, 643);
    addMapping(649, 649);
    addMapping(650, 650);
    addMapping(6510, 6510);
    addMapping(6511, 6511);
    addMapping(659, 659);
    addMapping(6610, 6610);
    addMapping(6611, 6611);
    addMapping(6613, 6613);
    addMapping(6615, 6615);
    addMapping(6616, 6616);
    addMapping(6618, 6618);
    addMapping(6620, 6620);
    addMapping(6621, 6621);
    addMapping(6622, 6623);
    addMapping(6623, 6624);
    addMapping(6630, 6620);
    addMapping(6631, 6621);
    addMapping(6632, 6623);
    addMapping(6633, 6624);
    addMapping(6640, 6650);
    addMapping(6641, 6651);
    addMapping(6643, 6653);
    addMapping(6650, 7060);
    addMapping(6651, 7060);
    addMapping(6653, 7060);
    addMapping(6660, 6660);
    addMapping(6661, 6661);
    addMapping(6663, 6663);
    addMapping(6665, 6665);
    addMapping(6666, 6666);
    addMapping(6668, 6668);
    addMapping(6670, 6670);
    addMapping(6671, 6671);
    addMapping(6673, 6673);
    addMapping(6675, 6675);
    addMapping(6676, 6676);
    addMapping(6678, 6678);
    addMapping(668, 668);
    addMapping(669, 669);
    addMapping(670, 670);
    addMapping(671, 671);
    addMapping(672, 6733);
    addMapping(673, 6734);
    addMapping(674, 675);

    addMapping(678, 678);
    addMapping(679, 678);
    addMapping(680, 11300);
    addMapping(681, 680);
    addMapping(682, 681);

    addMapping(690, 11300);
    addMapping(691, 690);
    addMapping(692, 691);

    addMapping(693, 693);
    addMapping(694, 694);
    addMapping(6950, 6959);
    addMapping(6960, 6960);
    addMapping(6961, 6961);
    addMapping(6963, 6963);
    addMapping(6965, 6965);
    addMapping(6966, 6966);
    addMapping(6970, 6970);
    addMapping(6971, 6971);
    addMapping(6973, 6973);
    addMapping(6980, 6980);
    addMapping(6981, 6981);
    addMapping(6983, 6988);
    addMapping(6990, 6990);
    addMapping(6991, 6991);
    addMapping(6993, 6993);

    addMapping(700, 700);
    addMapping(701, 701);
    addMapping(702, 702);
    addMapping(703, 703);
    addMapping(704, 704);
    addMapping(705, 705);
    addMapping(7080, 7080);
    addMapping(7081, 7081);
    addMapping(7082, 7082);
    addMapping(7083, 7083);
    addMapping(7084, 7084);
    addMapping(7090, 7090);
    addMapping(7091, 7091);
    addMapping(7092, 7092);
    addMapping(7093, 7093);
    addMapping(7094, 7094);
    addMapping(710, 710);
    addMapping(711, 711);
    addMapping(712, 712);
    addMapping(713, 713);

    addMapping(730, 11300);
    addMapping(731, 730);
    addMapping(732, 731);
    addMapping(733, 733);
    addMapping(737, 11300);

    addMapping(740, 740);
    addMapping(741, 747);

    addMapping(7510, 7510);
    addMapping(7511, 7511);
    addMapping(752, 752);
    addMapping(753, 753);
    addMapping(754, 754);
    addMapping(755, 755);
    addMapping(759, 759);
    addMapping(7600, 7600);
    addMapping(7601, 7601);
    addMapping(7603, 7603);
    addMapping(7610, 7610);
    addMapping(7611, 7611);
    addMapping(7613, 7613);
    addMapping(7620, 7620);
    addMapping(7621, 7620);
    addMapping(7623, 7620);
    addMapping(7630, 7621);
    addMapping(7631, 7621);
    addMapping(7633, 7621);
    addMapping(7650, 6060);
    addMapping(7651, 6060);
    addMapping(7653, 6060);
    addMapping(7660, 7660);
    addMapping(7661, 7661);
    addMapping(7663, 7663);
    addMapping(7665, 7665);
    addMapping(7666, 7666);
    addMapping(7668, 7668);
    addMapping(768, 768);
    addMapping(769, 769);
    addMapping(770, 770);
    addMapping(771, 771);
    addMapping(772, 7733);
    addMapping(773, 7734);
    addMapping(774, 775);
    addMapping(775, 746);

    addMapping(778, 778);
    addMapping(779, 778);
    addMapping(790, 7952);
    addMapping(791, 790);
    addMapping(792, 791);
    addMapping(793, 793);
    addMapping(794, 794);
    addMapping(795, 794);
    addMapping(7960, 7960);
    addMapping(7961, 7961);
    addMapping(7963, 7968);
    addMapping(7965, 7965);
    addMapping(7966, 7966);
    addMapping(7970, 7970);
    addMapping(7971, 7971);
    addMapping(7973, 7973);
    addMapping(7980, 7980);
    addMapping(7981, 7981);
    addMapping(7983, 7988);
    addMapping(7990, 7990);
    addMapping(7991, 7991);
    addMapping(7993, 7993);

    // A failed read is only printed; the class still initializes with the built-in table plus
    // whatever rows were added before the failure.
    try
    {
      loadEquivalenceFile();
    }
    catch (final IOException ex)
    {
      System.out.println("Error leyendo NIC_EQUIV_CUENTAS.csv : " + ex);
    }
  }

  /**
   * Reads NIC_EQUIV_CUENTAS.csv from the directory given by DataDirectory.getJarDir(), adding one
   * mapping per line, source number first and target second.
   */
  private static void loadEquivalenceFile()
    throws IOException
  {
    final String fileName = DataDirectory.getJarDir() + "NIC_EQUIV_CUENTAS.csv";
    final File file = new File(fileName);
    // An absent file is not an error: the method returns quietly and only the built-in mappings
    // apply.
    if (!file.exists())
    {
      return;
    }
    System.out.println("Leyendo NIC_EQUIV_CUENTAS.csv");
    try (final CsvReader reader = new CsvReader(fileName))
    {
      while (reader.hasChar())
      {
        // The numbers are read as integers, so any leading zeros in the file are lost when
        // addMapping turns them back into strings.
        final int currentAccountNumber = reader.readInteger();
        final int newAccountNumber = reader.readInteger();
        // A third column aborts the load with IOException; rows before it have already been added
        // and stay in the table.
        if (reader.hasColumn())
        {
          throw new IOException("Sólo debe haber 2 columnas.");
        }
        // put replaces any existing key, so a file row overrides a built-in mapping or an earlier
        // row for the same source.
        addMapping(currentAccountNumber, newAccountNumber);
        // Moves past the rest of the line before the next hasChar check.
        reader.nextLine();
      }
    }
  }

  /**
   * Converts both numbers with Integer.toString and stores them, replacing any previous target for
   * the same key.
   */
  private static void addMapping(final int currentAccountNumber, final int newAccountNumber)
  {
    final String current = Integer.toString(currentAccountNumber);
    final String newAccount = Integer.toString(newAccountNumber);
    // With assertions enabled, a target with fewer digits than its source throws AssertionError,
    // which is not caught by the IOException handler and so fails class initialization; without
    // assertions the pair is stored as is.
    assert current.length() <= newAccount.length();
    equivalences.put(current, newAccount);
  }

  /**
   * Scratch space reused by every call to equivalentAccount; its contents are only meaningful
   * between setLength(0) and toString within one locked call.
   */
  private final static StringBuilder buffer = new StringBuilder ();

  /**
   * Returns the account code with its prefix replaced and the same length as the input, or null
   * for null input. The mutex is taken before the null check, so even null calls wait for the
   * lock.
   */
  public static String equivalentAccount(final String account)
    throws SQLException
  {
    // The shared buffer is only used while holding the lock.
    try (final MutexGuard lock = connectionProvider.lock())
    {
      if (account == null)
      {
        return null;
      }
      final int length = account.length();
      // The account must have at least four characters, or substring throws
      // StringIndexOutOfBoundsException; a four-character match wins over a three-character one.
      String equiv = (String)equivalences.get(account.substring(0, 4));
      if (equiv == null)
      {
        // The three-character fallback covers keys such as 111 whose accounts have no four-digit
        // entry.
        equiv = (String)equivalences.get(account.substring(0, 3));
        if (equiv == null)
        {
          // Neither prefix is known, so the call fails rather than returning the account
          // unchanged.
          throw new SQLException("No hay equivalencia para: " + account);
        }
      }
      // Cleared first because the buffer still holds the previous call's result.
      buffer.setLength(0);
      buffer.append(equiv);
      // Long targets replace the whole leading part of the account instead of being followed by
      // its tail.
      if (buffer.length() > 4)
      {
        if (length > 4)
        {
          // Zeros fill up to the input length; with target 11300 and account 1115000 this appends
          // two zeros, giving 1130000.
          while (buffer.length() < length)
          {
            buffer.append('0');
          }
        }
        else
        {
          // A four-character account keeps only the first four characters of a long target: 1115
          // matches 111 and becomes 1130.
          buffer.delete(4, buffer.length());
        }
      }
      else
      {
        // Short targets keep the account's characters from the target's length onward; 211 maps to
        // 202, so 21150 becomes 202 plus 50, giving 20250.
        buffer.append(account.substring(buffer.length()));
      }
      // Holds for every branch: padding stops at length, truncation runs only when length is four,
      // and the tail append adds exactly length minus the target's length characters.
      assert buffer.length() == length;
      // toString makes a new String, so the returned value is unaffected when the next call reuses
      // the buffer.
      return buffer.toString();
    }
  }

}
