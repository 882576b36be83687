/*
 * Gathers the application's icons in static fields: one image loaded from a resource, a set of
 * drawn ScalableIcon instances built once when the class initializes, and alias fields that expose
 * those same instances under task-oriented names. loadIcon finds resource images under /man/img/,
 * replaces a missing one with MissingIcon, and can enlarge it to the preferred font size.
 * getAppImages and getContImages each build a three-image list on the first call, under the class
 * lock, and return that cached list afterwards. getIcon looks icons up by file name in registry,
 * and toGrayscale derives a dimmed copy of any image.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;

/**
 * Iconos de la aplicación.
 * <p>
 * Contiene los iconos cargados de ficheros y los iconos dibujados. La
 * ubicación de los ficheros se establece en el método {@code loadIcon}.
 */
public class IconRegistry {
    /**
     * Iconos de la aplicación.
     * <p>
     * Se asocia el nombre del fichero a un icono correspondiente.
     */
    static final HashMap registry;
    /**
     * Common grey, RGB 80,80,80, that drawn icons such as AcceptIcon, ForwardIcon and OpenFormIcon
     * use for their fills and strokes.
     */
    static final Color shade;

    static {
        // This block comes before the one that builds the icons, and Java runs static initializers
        // in textual order, so registry and shade already exist when any icon constructor runs.
        registry = new HashMap();
        shade = new Color(80, 80, 80);
    }

    // Icono de apertura de archivo.
    public static final ImageIcon openIcon;

    // Iconos dibujados.
    public static final ScalableIcon openFormIcon;
    public static final ScalableIcon acceptIcon;
    public static final ScalableIcon forwardIcon;
    public static final ScalableIcon checkMarkIcon;
    public static final ScalableIcon crossIcon;
    public static final ScalableIcon anticlockwiseArrowIcon;
    public static final ScalableIcon questionMarkIcon;
    public static final ScalableIcon letterIIcon;
    public static final ScalableIcon exclamationMarkIcon;
    public static final ScalableIcon letterUIcon;
    public static final ScalableIcon letterEIcon;
    public static final ScalableIcon letterAIcon;
    public static final ScalableIcon ellipsisIcon;
    public static final ScalableIcon letterDIcon;
    public static final ScalableIcon infinityIcon;
    public static final ScalableIcon atSignIcon;
    public static final ScalableIcon letterQIcon;
    public static final ScalableIcon letterPIcon;
    public static final ScalableIcon asteriskIcon;
    public static final ScalableIcon clockwiseArrowIcon;
    public static final ScalableIcon fisheyeIcon;
    public static final ScalableIcon letterFIcon;
    public static final ScalableIcon printIcon;
    public static final ScalableIcon reportIcon;
    public static final ScalableIcon introIcon;
    public static final ScalableIcon cleanIcon;
    public static final ScalableIcon manualIcon;
    public static final ScalableIcon cornerIcon;
    public static final ScalableIcon arrowUpIcon;
    public static final ScalableIcon menuIcon;
    public static final ScalableIcon arrowDownIcon;
    public static final ScalableIcon newIcon;
    public static final ScalableIcon firstIcon;
    public static final ScalableIcon firstVerticalIcon;
    public static final ScalableIcon processIcon;
    public static final ScalableIcon searchIcon;
    public static final ScalableIcon resizeIcon;
    public static final ScalableIcon previousIcon;
    public static final ScalableIcon exitIcon;
    public static final ScalableIcon exitSmallIcon;
    public static final ScalableIcon nextIcon;
    public static final ScalableIcon nextVerticalIcon;
    public static final ScalableIcon submenuIcon;
    public static final ScalableIcon ultimoIcon;
    public static final ScalableIcon ultimoVerticalIcon;

    // Iconos con nombre, sobre los glifos y los dibujos anteriores.
    public static final ScalableIcon saveIcon, deleteIcon, undoIcon, helpIcon, infoIcon, hintIcon,
        userIcon, companyIcon, yearIcon, waitIcon, documentIcon, linkIcon, letterIcon, queryIcon,
        preferencesIcon, passwordIcon, updateIcon, previewIcon, formIcon;
    public static final ScalableIcon CONFIG_ICON, genericIcon, frameIcon, appIcon, invoiceIcon,
        nameIcon, fieldIcon, rowHeaderIcon, backIcon, advancedSearchIcon, SAVE_NEW, blankIcon,
        separator, minimizeIcon, maximizeIcon, iconifyIcon, closeIcon;

    // Imágenes de la aplicación principal y del centro de control.
    private static List appImages;
    /**
     * Both lists stay null until the first call to their getter; only the synchronized getters
     * read or write them.
     */
    private static List contImages;

    static {
        // Loaded with scaling enabled, so its size follows PreferencesDialog.getFontSize when that
        // exceeds 12.
        openIcon = loadIcon("abrir.gif", true);
        // Each drawn icon class is instantiated once here; the alias fields further down reuse
        // these objects rather than creating new ones.
        openFormIcon = new OpenFormIcon();
        acceptIcon = new AcceptIcon();
        forwardIcon = new ForwardIcon();
        checkMarkIcon = new CheckMarkIcon();
        crossIcon = new CrossIcon();
        anticlockwiseArrowIcon = new AnticlockwiseArrowIcon();
        questionMarkIcon = new QuestionMarkIcon();
        letterIIcon = new LetterIIcon();
        exclamationMarkIcon = new ExclamationMarkIcon();
        letterUIcon = new LetterUIcon();
        letterEIcon = new LetterEIcon();
        letterAIcon = new LetterAIcon();
        ellipsisIcon = new EllipsisIcon();
        letterDIcon = new LetterDIcon();
        infinityIcon = new InfinityIcon();
        atSignIcon = new AtSignIcon();
        letterQIcon = new LetterQIcon();
        letterPIcon = new LetterPIcon();
        asteriskIcon = new AsteriskIcon();
        clockwiseArrowIcon = new ClockwiseArrowIcon();
        fisheyeIcon = new FisheyeIcon();
        letterFIcon = new LetterFIcon();
        printIcon = new PrintIcon();
        reportIcon = new ReportIcon();
        introIcon = new IntroIcon();
        cleanIcon = new CleanIcon();
        manualIcon = new ManualIcon();
        cornerIcon = new CornerIcon();
        arrowUpIcon = new ArrowUpIcon();
        menuIcon = new MenuIcon();
        arrowDownIcon = new ArrowDownIcon();
        newIcon = new NewIcon();
        firstIcon = new FirstIcon();
        firstVerticalIcon = new FirstVerticalIcon();
        processIcon = new ProcessIcon();
        searchIcon = new SearchIcon();
        resizeIcon = new ResizeIcon();
        previousIcon = new PreviousIcon();
        exitIcon = new ExitIcon();
        exitSmallIcon = new ExitSmallIcon();
        nextIcon = new NextIcon();
        nextVerticalIcon = new NextVerticalIcon();
        submenuIcon = new SubmenuIcon();
        ultimoIcon = new UltimoIcon();
        ultimoVerticalIcon = new UltimoVerticalIcon();
        // From here on, assignments copy references: saveIcon is the very same object as
        // checkMarkIcon, so state set on it, such as its size, appears under every name that
        // shares it.
        saveIcon = checkMarkIcon;
        deleteIcon = crossIcon;
        undoIcon = anticlockwiseArrowIcon;
        helpIcon = questionMarkIcon;
        infoIcon = letterIIcon;
        hintIcon = exclamationMarkIcon;
        userIcon = letterUIcon;
        companyIcon = letterEIcon;
        yearIcon = letterAIcon;
        waitIcon = ellipsisIcon;
        documentIcon = letterDIcon;
        linkIcon = infinityIcon;
        letterIcon = atSignIcon;
        queryIcon = letterQIcon;
        preferencesIcon = letterPIcon;
        passwordIcon = asteriskIcon;
        updateIcon = clockwiseArrowIcon;
        previewIcon = fisheyeIcon;
        formIcon = letterFIcon;
        // Aliases can chain, as in CONFIG_ICON to preferencesIcon to letterPIcon; this works
        // because the source field was assigned on an earlier line, and Java rejects reading a
        // blank final before its assignment.
        CONFIG_ICON = preferencesIcon;
        genericIcon = openFormIcon;
        frameIcon = formIcon;
        appIcon = formIcon;
        invoiceIcon = documentIcon;
        nameIcon = hintIcon;
        fieldIcon = hintIcon;
        rowHeaderIcon = nextIcon;
        backIcon = previousIcon;
        advancedSearchIcon = searchIcon;
        SAVE_NEW = newIcon;
        // Only these four SymbolIcon objects are built from text; separator and iconifyIcon then
        // alias blankIcon and minimizeIcon.
        blankIcon = new SymbolIcon(" ");
        separator = blankIcon;
        minimizeIcon = new SymbolIcon("\u2013");
        iconifyIcon = minimizeIcon;
        maximizeIcon = new SymbolIcon("\u25a1");
        closeIcon = new SymbolIcon("\u00d7");
    }

    /**
     * The first call loads three resources at their natural sizes and wraps them, and every later
     * call returns that same list; synchronized keeps two threads from building it twice.
     */
    public static synchronized List getAppImages() {
        if (appImages == null) {
            // Scaling is off, so each image keeps the pixel size of its file.
            final Image image_32 = loadIcon("BD4_32.png", false).getImage();
            final Image image_64 = loadIcon("BD4_64.png", false).getImage();
            final Image image_128 = loadIcon("BD4_128.png", false).getImage();
            // Wrapping the list as unmodifiable stops callers from changing the cached list that
            // all of them share.
            appImages = Collections.unmodifiableList(Arrays.asList(
                    new Image[]{image_32, image_64, image_128}));
        }
        return appImages;
    }

    /**
     * Same lazy, synchronized pattern as getAppImages, over the Cont4 resources.
     */
    public static synchronized List getContImages() {
        if (contImages == null) {
            final Image image_32 = loadIcon("Cont4_32.png", false).getImage();
            final Image image_64 = loadIcon("Cont4_64.png", false).getImage();
            final Image image_128 = loadIcon("Cont4_128.png", false).getImage();
            contImages = Collections.unmodifiableList(Arrays.asList(
                    new Image[]{image_32, image_64, image_128}));
        }
        return contImages;
    }

    /**
     * Devuelve un icono de la aplicación.
     *
     * @param fileName Nombre del fichero relacionado con el icono.
     * @return Icono escalable.
     */
    public static ScalableIcon getIcon(String fileName) {
        // Returns null when no entry exists for fileName; the raw map needs the cast, which fails
        // if something other than a ScalableIcon was stored under that name.
        return (ScalableIcon) registry.get(fileName);
    }

    /**
     * Crea un nuevo icono a partir de un recurso.
     * <p>
     * Si el recurso no existe se utiliza un icono sustitutivo.
     *
     * @param path      Nombre del fichero de la imagen.
     * @param scalable  Con valor verdadero se aumenta el tamaño según el
     *                  valor de {@code PreferencesDialog}.
     * @return Icono.
     */
    private static ImageIcon loadIcon(String path, boolean scalable) {
        // The leading slash makes the lookup absolute from the classpath root rather than relative
        // to this class's package.
        final URL url = IconRegistry.class.getResource("/man/img/" + path);
        final ImageIcon rawIcon;
        // A missing resource yields a MissingIcon placeholder, so callers never receive null from
        // this method.
        if (url == null)
            rawIcon = new MissingIcon();
        else {
            ImageIcon icon = new ImageIcon(url);
            if (scalable) {
                final int preferredHeight = PreferencesDialog.getFontSize();
                // 12 is the base size: at 12 or less, the file's own size is used unchanged.
                if (preferredHeight > 12) {
                    // Escala el icono en proporción al tamaño preferido.
                    final int defaultWidth = icon.getIconWidth();
                    // Integer arithmetic multiplies before dividing, so a 16x16 image at font size
                    // 18 becomes 16*18/12 = 24, giving 24x24.
                    final int width = defaultWidth * preferredHeight / 12;
                    final int defaultHeight = icon.getIconHeight();
                    final int height = defaultHeight * preferredHeight / 12;
                    // Both sides must grow by at least two pixels: at font size 13 the same image
                    // gives 16*13/12 = 17, only one pixel more, so the original is kept rather
                    // than resampled.
                    if (width - defaultWidth > 1 && height - defaultHeight > 1)
                        icon = new ImageIcon(icon.getImage().getScaledInstance(
                                width, height, Image.SCALE_SMOOTH));
                }
            }
            rawIcon = icon;
        }
        return rawIcon;
    }

    /**
     * Convierte una imagen en escala de grises.
     *
     * @param image Imagen a convertir.
     * @return Imagen gris.
     */
    public static Image toGrayscale(Image image) {
        // The true flag brightens the result and 60 is the grey percentage, giving the pale look
        // of a disabled control.
        final GrayFilter grayFilter = new GrayFilter(true, 60);
        final FilteredImageSource source = new FilteredImageSource(
                image.getSource(), grayFilter);
        // The new image pulls pixels through the filter from the original's producer when it is
        // drawn, not here.
        return Toolkit.getDefaultToolkit().createImage(source);
    }
}
