/*
 * Fetches and installs an application update on a background thread, and reports the outcome to
 * the owning UpdateFrame. The run method calls three steps in order. checkUpdateVersion saves the
 * current settings, loads update.txt from the server into updateInfo, and refuses the update when
 * it is not newer, when Java is too old, or when a required backup is not confirmed.
 * downloadAndInstall streams the listed jar to a temporary file and renames it to the _update.jar
 * name. applySettings copies the new title, address and version into the dialog properties and
 * saves them. updateInfo is filled by the first step and read by the later ones, so this order is
 * required.
 */
package app.accounting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import lib.util.Diagnostics;
import lib.util.VersionComparator;

class UpdateTask extends Thread
{
   /**
    * Holds the keys from the remote update.txt; it stays empty until checkUpdateVersion loads it.
    */
   private Properties updateInfo= new Properties();
   final UpdateFrame dialog;

   UpdateTask(UpdateFrame dialog)
   {
      this.dialog=dialog;
   }

   @Override
   public void run()
   {
      try
      {
         checkUpdateVersion();
         downloadAndInstall();
         applySettings();
         dialog.finishUpdate(false,"La actualización se ha obtenido correctamente.");
      }
      catch (AssertionError|Exception e)
      {
         // Any failure whose text contains "401" is shown as an access denial. An HTTP rejection
         // from the connection surfaces as an IOException carrying the status code. Other
         // IOExceptions get a hint to check the address before their message. AssertionError is
         // also caught, so the jar-name assertion reaches the dialog too.
         String mensaje="";
         if (e.toString().contains("401")) mensaje="Acceso denegado. Compruebe el usuario y la contraseña.";
         else
         {
            if (e instanceof IOException) mensaje="No se ha podido obtener la actualización. Compruebe la dirección.\n\n";
            mensaje+=Diagnostics.messageOf(e);
         }
         dialog.finishUpdate(true,mensaje);
      }
   }

   private void checkUpdateVersion() throws IOException
   {
      // Saving first keeps the address and credentials the user typed even if the update then
      // fails.
      saveSettings();

      try (InputStream is=openUpdateStream("update.txt"))
      {
         updateInfo.load(is);
      }

      // A missing local VERSION counts as "0", so any published version compares as newer.
      String myVersion=dialog.properties.getProperty("VERSION","0");
      String updateVersion=updateInfo.getProperty("VERSION");

      VersionComparator vcomparator=new VersionComparator(myVersion);
      VersionComparator vjava=new VersionComparator(System.getProperty("java.version"));
      VersionComparator vuComparator=new VersionComparator(updateVersion);
      VersionComparator vjavaNew=new VersionComparator(updateInfo.getProperty("JAVA"));

      // Refuses when the local version ranks higher. When the comparator ranks both equal, the
      // plain string comparison breaks the tie, so the update proceeds only if the remote string
      // sorts strictly after the local one.
      if (vcomparator.compareTo(vuComparator)>0 || vcomparator.compareTo(vuComparator)==0 && myVersion.compareTo(updateVersion)>=0)
      {
         throw new RuntimeException("Ya dispone de la versión más reciente.");
      }
      // Compares the running JVM's java.version against the minimum named by the JAVA key.
      if (vjava.compareTo(vjavaNew)<0)
      {
         throw new RuntimeException("La versión de Java '"+vjava+"' es antigua. Se necesita la versión '"+vjavaNew+"'.");
      }
      // The mere presence of BACKUP, with any value, makes the backup checkbox mandatory.
      if (!dialog.backupConfirm.isSelected() && updateInfo.getProperty("BACKUP")!=null)
      {
         throw new RuntimeException("Es necesario hacer copia de seguridad para realizar este proceso de actualización.");
      }
   }

   private void downloadAndInstall() throws IOException
   {
      String updateFile=updateInfo.getProperty("UPDATE");

      assert updateFile.endsWith(".jar");
      // Strips the extension: "app.jar" gives "app", so the files become app_update.jar and
      // app_download.jar in the jar directory.
      String updateName=updateFile.substring(0,updateFile.length()-".jar".length());

      File fileUp=new File(DataDirectory.getJarDir()+updateName+"_update.jar");
      File fileDown=new File(DataDirectory.getJarDir()+updateName+"_download.jar");
      try
      {
         try (InputStream is=openUpdateStream(updateFile);
              OutputStream os=new FileOutputStream(fileDown))
         {
            int size=0;
            long lastMillis=0;
            byte[] buffer=new byte[4096];
            for (int n; (n=is.read(buffer))!=-1;)
            {
               size+=n;
               os.write(buffer,0,n);
               long currentMillis=System.currentTimeMillis();
               // Refreshes the label about every 333 ms at most. lastMillis starts at 0, so the
               // first chunk updates it at once. The size is shown in whole K, for example 10,500
               // bytes shows as 10 K.
               if (currentMillis-lastMillis>333)
               {
                  lastMillis=currentMillis;
                  int k=size/1024;
                  dialog.statusLabel.setText("Obteniendo '"+updateFile+"'... "+k+" K");
               }
            }
            // An empty body is treated as a missing update file.
            if (size==0)
            {
               throw new RuntimeException("No se ha encontrado la actualización: "+updateFile);
            }
         }
         // The previous _update.jar is removed first; a failed delete only counts when the file is
         // still there.
         if (!FileUtils.delete(fileUp) && fileUp.exists())
         {
            throw new RuntimeException("No se ha podido actualizar el archivo: "+fileUp);
         }
         if (!FileUtils.move(fileDown,fileUp))
         {
            throw new RuntimeException("No se ha podido actualizar el archivo: "+fileUp);
         }
         // Also deletes any .pack.gz file with the same base name.
         FileUtils.delete(new File(DataDirectory.getJarDir()+updateName+".pack.gz"));
      }
      finally{ FileUtils.delete(fileDown); }
   }

   private InputStream openUpdateStream(String fileName) throws IOException
   {
      dialog.statusLabel.setText("Obteniendo '"+fileName+"'...");

      String address=dialog.addressField.getStringValue();
      String user=dialog.loginField.getStringValue();
      String password=dialog.passwordField.getPasswordText();

      if (address==null) throw new RuntimeException("No se ha indicado la dirección.");
      if (!address.endsWith("/")) address+='/';
      address+=fileName;

      StringBuilder sb=new StringBuilder();
      // Builds "user:password", or "user:" without a password. With no user the string is empty,
      // and the header still carries its encoding.
      if (user!=null)
      {
         sb.append(user).append(':');
         if (password!=null) sb.append(password);
      }

      URL url=UrlFactory.toUrl(address);
      URLConnection uc=url.openConnection();
      String userpass=sb.toString();
      String basicAuth="Basic "+Base64.getEncoder().encodeToString(userpass.getBytes());
      uc.setRequestProperty("Authorization",basicAuth);
      // getInputStream sends the request, so HTTP errors such as 401 are raised here as
      // IOExceptions.
      return new BufferedInputStream(uc.getInputStream());
   }

   private void applySettings() throws IOException
   {
      // TITULO, DIRECCION and VERSION must be present in update.txt, because Properties rejects
      // null values.
      dialog.properties.setProperty("TITULO",updateInfo.getProperty("TITULO"));
      dialog.properties.setProperty("DIRECCION",updateInfo.getProperty("DIRECCION"));
      dialog.properties.setProperty("VERSION",updateInfo.getProperty("VERSION"));
      // COMMIT is copied only when the update supplies it; otherwise the stored value is kept.
      if (updateInfo.getProperty("COMMIT")!=null)
      {
         dialog.properties.setProperty("COMMIT",updateInfo.getProperty("COMMIT"));
      }
      saveSettings();
   }

   private void saveSettings() throws IOException
   {
      // The settings are written as a plain properties file, while the credentials below are
      // written deflate-compressed.
      try (OutputStream os=new BufferedOutputStream(new FileOutputStream(UpdateFrame.updateFile)))
      {
         dialog.properties.store(os,null);
      }

      try (OutputStream os=new BufferedOutputStream(new DeflaterOutputStream(new FileOutputStream(UpdateFrame.userFile))))
      {
         dialog.credentials.store(os,null);
      }
   }
}
