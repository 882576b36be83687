/*
 * Builds a SOAP request whose body holds one root element named SuministroLR plus a suffix, under
 * two declared namespaces, starting with a Cabecera block carrying the version, holder name, NIF
 * and communication type. Overriding addBodyElement makes later body elements children of that
 * root rather than its siblings. getRecord appends a RegistroLR element with the same suffix for
 * each record.
 */
package app.accounting;

import jakarta.xml.soap.SOAPException;

public class SiiRequest extends SoapDocument
{
  private final String commType;
  private final String suffix;
  private final SoapElementWrapper rootElement;
  
  public SiiRequest(String commType, String suffix, String holderName, String holderNif) throws SOAPException
  {
    this.commType = commType;
    this.suffix = suffix;
    
    declareNamespace("siiLR", "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/SuministroLR.xsd");
    declareNamespace("sii", "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/SuministroInformacion.xsd");
    
    // Calls super directly, because the overridden addBodyElement needs rootElement, which is
    // still null at this point.
    this.rootElement = super.addBodyElement("siiLR", "SuministroLR" + this.suffix);
    addHeader(holderName, holderNif);
  }
  
  @Override
  public SoapElementWrapper addBodyElement(String prefix, String name) throws SOAPException {
    return this.rootElement.addChild(prefix, name);
  }
  
  private void addHeader(String holderName, String holderNif) throws SOAPException {
    SoapElementWrapper header = this.rootElement.addChild("sii", "Cabecera");
    header.addTextChild("sii", "IDVersionSii", "1.1");
    
    SoapElementWrapper holder = header.addChild("sii", "Titular");
    holder.addTextChild("sii", "NombreRazon", holderName);
    holder.addTextChild("sii", "NIF", holderNif);
    
    // Checked only when assertions are enabled; otherwise any value is written as given.
    assert (("A0".equals(this.commType)) || ("A1".equals(this.commType)));
    header.addTextChild("sii", "TipoComunicacion", this.commType);
  }
  
  public SoapElementWrapper getRecord() throws SOAPException {
    return this.rootElement.addChild("siiLR", "RegistroLR" + this.suffix);
  }
}
