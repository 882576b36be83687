package app.accounting;
import java.sql.SQLException;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import lib.util.ImageResizer;
import lib.util.ValueHolder;

/**
 *  A component for viewing images from JPEG, PNG or GIF files. Raw file contents
 *  are stored in a byte array.
 *  The image is shown as large as possible within component's current size.
 */
public class ImageViewer extends JComponent implements ValueHolder
{
   /**
    * The raw file bytes. The decoded image below is rebuilt from these bytes whenever it is null.
    */
   private byte[] data;
   private Image image;

   /**
    * The maximum width passed to the resizer when an image is loaded.
    */
   private int maxWidth;

   /// The maximum height passed to the resizer when an image is loaded.
   private int maxHeight;


   /**
    *  Default constructor.
    */
   public ImageViewer()
   {
   }


   /**
    *  Constructs the image viewer with the specified minimum size.
    *
    *  @param  minWidth   min viewer width
    *  @param  minHeight  min viewer height
    */
   public ImageViewer( int minWidth, int minHeight )
   {
      setMinimumSize( new Dimension( minWidth, minHeight ) );
   }


   /**
    *  Sets the image data.
    *
    *  @param  obj  byte[]
    *  @see    #getObject
    *  @see    ValueHolder#setObject
    */
   @Override
   public void setObject( Object obj )
   {
      // Clearing the cached image makes the next paint decode the new bytes.
      image = null;  // forces reload
      data = (byte[])obj;
      repaint();
   }


   /**
    *  Returns current image data.
    *
    *  @return  byte[]
    *  @see    #setObject
    *  @see    ValueHolder#getObject
    */
   @Override
   public Object getObject()
   {
      return data;
   }


   /**
    *  Loads an image from file.
    *  The file is chosen using {@link FileChooser}.
    *
    *  @return    Name of the selected file, or <code>null</code> if user canceled
    *  @see       #saveImage
    *  @see       #setObject
    *  @see       ImageResizer#resizeImage(File,int,int)
    */
   public String loadImage() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
   {
      FileChooser chooser = new FileChooser();
      chooser.setTitle( "Leer imagen" );
      if( !chooser.openFile( this ) )
         return null;
      File file = chooser.getSelectedFile();
      // A one-element array lets the lambda store the name. It stays null if reading fails, so the
      // caller also gets null in that case.
      String[] fileName = new String[] { null };
      SwingStyle.showMessage( this,
         () -> {
            setObject( readBytes( file ) );
            fileName[0] = file.getName();
         } );
      return fileName[0];
   }


   /**
    *  Reads the content of a file through the image resizer.
    *
    *  @param    file  the file to read
    *  @return   byte array of the image, read with the maximum width and height
    */
   private byte[] readBytes( File file )
   {
      // A zero maximum width or height is passed to the resizer as it stands.
      return ImageResizer.resizeImage( file, maxWidth, maxHeight );
   }


   /**
    *  Saves the current image into a file. A file chooser dialog is rendered
    *  which lets the user select the name and directory.
    *
    *  @param  defaultName  suggested file name without suffix
    *  @see    #setObject
    */
   public void saveImage( String defaultName ) throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
   {
      if( data == null )
         return;
      FileChooser chooser = new FileChooser();
      chooser.setTitle( "Guardar imagen" );
      // The suggested name only gets a suffix when image data is present.
      chooser.setSelectedName( withExtension( defaultName ) );
      if( !chooser.saveFile( this ) )
         return;
      File file = chooser.getSelectedFile();
      SwingStyle.showMessage( this,
         () -> {
            try( OutputStream out = new FileOutputStream( file ) )
            {
               out.write( data, 0, data.length );
            }
            catch( java.io.IOException e )
            {
               throw lib.util.Diagnostics.toSQLException( e );
            }
         } );
   }


   /**
    *  Appends a suffix matching the image format, detected from the first two bytes,
    *  to a name without a dot.
    */
   private String withExtension( String name )
   {
      // Names that already contain a dot are returned unchanged. This means the dot-stripping step
      // below only runs on names with no dot.
      if( data == null || data.length < 2 || name.indexOf( '.' ) >= 0 )
         return name;

      int suffixStart = name.lastIndexOf( '.' );
      if( suffixStart > 1 )
         name = name.substring( 0, suffixStart );

      int magic1 = data[0] & 0xFF;
      int magic2 = data[1] & 0xFF;
      String suffix = null;
      // The format is guessed from the first two bytes: FF D8 for JPEG, 0x89 followed by 'P' for
      // PNG, and "GI" for GIF. Anything else gets no suffix.
      if( magic1 == 0xFF && magic2 == 0xD8 )
         suffix = ".jpg";
      else
      if( magic1 == 0x89 && magic2 == 'P' )
         suffix = ".png";
      else
      if( magic1 == 'G' && magic2 == 'I' )
         suffix = ".gif";
      return suffix == null ? name : name + suffix;
   }


   @Override
   public void paintComponent( Graphics gg )
   {
      Graphics2D g = (Graphics2D)gg;
      Insets in = getInsets();
      int width = getWidth();
      int height = getHeight();

      if( getBackground() != null )
      {
         g.setColor( getBackground() );
         g.fillRect( 0, 0, width, height );
      }

      // Decoding is done lazily on the first paint after setObject.
      if( image == null && data != null )
         image = new ImageIcon( data ).getImage();
      if( image == null )
         return;

      g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
      width -= in.left + in.right;
      height -= in.top + in.bottom;

      int imageWidth = image.getWidth( null );
      int imageHeight = image.getHeight( null );
      int max;
      int imgMax;
      // Cross-multiplying compares the two aspect ratios without division. If the area is
      // relatively narrower than the image, width limits the scale; otherwise height does.
      if( width * imageHeight < height * imageWidth )
      {
         max = width;
         imgMax = imageWidth;
      }
      else
      {
         max = height;
         imgMax = imageHeight;
      }
      // For example, a 400x200 image in a 100x100 area is fitted to width: newWidth is 100 and
      // newHeight is 400*100/400... no, 200*100/400, which is 50.
      int newWidth = imageWidth * max / imgMax;
      int newHeight = imageHeight * max / imgMax;

      // The centering offset is added to the inset so the image is centered inside the border.
      int x = (width - newWidth) / 2 + in.left;
      int y = (height - newHeight) / 2 + in.top;
      g.drawImage( image, x, y, x + newWidth, y + newHeight, 0, 0, imageWidth, imageHeight, null );
   }
}
