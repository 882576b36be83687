/*
 * Accepts a file only when its name ends in .xml or .xsig, in any letter case, and an XmlNode can
 * be built from it; any exception or assertion error while parsing means rejection.
 */
package app.accounting;

import java.io.File;

public class InvoiceFileFilter implements FileHandler
  { 
    private final ApplicationWindow context;

    public InvoiceFileFilter(ApplicationWindow context) { this.context = context; }

    public boolean accept(File F)
      { String name = F.getName().toLowerCase();
        if (!name.endsWith(".xml") && !name.endsWith(".xsig")) return false;
        try
  		  { new XmlNode(F);
  		    return true; }
  		catch (AssertionError err)
          { return false; }
  		catch (Exception e)
  		  { return false; }
  	  }
  }
