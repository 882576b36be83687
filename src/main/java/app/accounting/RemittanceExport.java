/*
 * Exports a remittance to a file chosen by the user. The remittance code and type come from the
 * context row, and the file extension is resolved from them. Type C always gives xml. For other
 * types, the bank's REMSUFIJO is read: null gives xml, anything else gives c58. A save dialog then
 * suggests Remesa_<code>.<ext>, and a RemittanceExporter is started only if the user confirms a
 * file.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** emitir la remesa a un fichero.
 */
public class RemittanceExport extends BaseAction
{
CompanySettings controller;

public RemittanceExport (ApplicationWindow mainWindow, CompanySettings controller)
{
  super (mainWindow, "Remesa a disco");
  this.controller = controller;
}

@Override public void run (DataRow context) throws RequiredFieldException, EOFException, FileNotFoundException,
                                       InterruptedIOException, UnsupportedEncodingException, SocketException
{
  Integer remesa = context.getInteger ("CODIGO");
  // Example: code 12 of type C resolves to xml, so the suggested name is Remesa_12.xml.
  String extension = resolveFormat (remesa, context.getStringByName("TIPO"));
  
  FileChooser importFile = new FileChooser();
  importFile.setTitle ("Remesa a disco");
  importFile.setSelectedName ("Remesa_"+remesa+"."+extension);
  importFile.setExtension(extension);
  if (importFile.saveFile (getContext()))
    new RemittanceExporter (this, remesa, importFile.getSelectedFile());
 }

/** Extensión del fichero de la remesa según su tipo.
 */
private String resolveFormat (Integer remesa, String tipo) throws RequiredFieldException, EOFException,
                        FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
{
  // A one-element array lets the lambda below return its result, because a lambda cannot assign to
  // captured locals.
  String[] format = new String[] { null };
  if ("C".equals (tipo))
    return "xml";
  else
  {
    assert "D".equals (tipo);
    ((Runnable) () ->
    {
      try (PreparedStatement s = getContext().getConnection().prepareStatement ("SELECT B.REMSUFIJO FROM REMESAS,BANCOS B WHERE CODIGO=? AND BANCO=B.CODIGO"))
      {
        s.setObject (1, remesa);
        ResultSet r = s.executeQuery();
        r.next();
        format[0] = r.getString ("B.REMSUFIJO")==null ? "xml" : "c58";
      }
      catch (Throwable t)
      {
        // rethrow lets checked exceptions such as SQLException leave the Runnable unwrapped, so
        // callers see the original exception.
        throw rethrow (t);
      }
    }).run();
  }
  return format[0];  
} 

/** Relanza la excepción sin declararla.
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
{
  // The cast to T is erased, so the original throwable is thrown unchanged. The return type only
  // lets callers write throw.
  throw (T) thrown;
}

} // end of RemittanceExport class
