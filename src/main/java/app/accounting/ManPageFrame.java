/*
 * Internal window that shows help pages in a HelpPane and keeps back and forward history for the
 * four toolbar buttons it is given. Topic names resolve through the HelpBuilder to resources under
 * /man/; every load passes through recordPage, which updates both lists and the back and forward
 * actions. Arrow, Home and End keys scroll for the whole focused window, and a focus listener on
 * the content pane switches the button roles.
 */
package app.accounting;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.MatteBorder;

import lib.util.ObjectUtil;

// INTERNAL FRAME
public class ManPageFrame extends DesktopFrame {
    HelpBuilder repository;
    private HelpPane pane = new HelpPane(this);
    /**
     * Most recent entry first in each list; recordPage caps both at 100 entries.
     */
    LinkedList backHistory = new LinkedList();
    LinkedList forwardHistory = new LinkedList();
    ToolBarButton backButton, prevSectionButton,
        nextSectionButton, forwardButton;
    /**
     * Kept as fields so the same listener instances can be attached and removed by
     * FocusNavListener and recordPage.
     */
    ActionListener backAction = (e)-> goBack(e);
    ActionListener prevSectionAction = (e)-> prevSection(e);
    ActionListener nextSectionAction = (e)-> nextSection(e);
    ActionListener forwardAction = (e)-> goForward(e);
    
    public ManPageFrame(String t, HelpBuilder h,
        ToolBarButton back, ToolBarButton previous, ToolBarButton next, ToolBarButton forward) {
        super(t);
        // FIELD INIT
        repository = h;
        backButton = back;
        prevSectionButton = previous;
        nextSectionButton = next;
        forwardButton = forward;
        // The help builder is told the size of the shared monospaced font.
        repository.setFontSize(Integer.valueOf(SwingStyle.monoFont.getSize()));
        // BASIC LOOK
        setResizable(true);
        setClosable(true);
        setMaximizable(true);
        setSize(600,400);
        pane.setBorder(null);
        // CONTENT
        HelpScrollPane scroller = new HelpScrollPane(pane);
        scroller.setBorder(null);
        getContentPane().add(scroller);
        // The content pane, not the unfocusable editor, takes focus, and its focus changes drive
        // FocusNavListener.
        getContentPane().setFocusable(true);
        // REFINEMENTS
        if (SwingStyle.isNativeMac())
            scroller.setBorder(new MatteBorder(1, 0, 0, 0, SwingStyle.shadeColor));
        // LONG LINES
        scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // RESTRICTED FOCUS
        JScrollBar hb = scroller.getHorizontalScrollBar();
        JScrollBar vb = scroller.getVerticalScrollBar();
        hb.setFocusable(false);
        vb.setFocusable(false);
        // SCROLL STEP
        hb.setUnitIncrement(30);
        vb.setUnitIncrement(30);
        // HORIZONTAL LEFT KEY
        String leftKey = "izquierda";
        Action leftScroll = new ScrollLeftAction(this, hb);
        // WHEN_IN_FOCUSED_WINDOW lets these keys scroll even though the scroll bars themselves are
        // not focusable.
        hb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), leftKey);
        hb.getActionMap().put(leftKey, leftScroll);
        String rightKey = "derecha";
        Action rightScroll = new ScrollRightAction(this, hb);
        hb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), rightKey);
        hb.getActionMap().put(rightKey, rightScroll);
        String upKey = "arriba";
        Action upScroll = new ScrollUpAction(this, vb);
        vb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), upKey);
        vb.getActionMap().put(upKey, upScroll);
        String downKey = "abajo";
        Action downScroll = new ScrollDownAction(this, vb);
        vb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), downKey);
        vb.getActionMap().put(downKey, downScroll);
        String topKey = "inicio";
        Action topScroll = new ScrollToTopAction(this, vb);
        vb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), topKey);
        vb.getActionMap().put(topKey, topScroll);
        String bottomKey = "fin";
        Action bottomScroll = new ScrollToBottomAction(this, vb);
        vb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), bottomKey);
        vb.getActionMap().put(bottomKey, bottomScroll);
        // NAV KEYS
        getContentPane().addFocusListener(new FocusNavListener(this));
    }
    public void showPage(String t) {
        super.restore();
        // FIND
        try {
            // Seeding back history with the target makes recordPage treat the load as a step back,
            // popping it instead of pushing the old page; both lists are then cleared so a new
            // topic starts with no history.
            URL u = resolveUrl(t);
            backHistory.clear();
            backHistory.addFirst(u);
            forwardHistory.clear();
            pane.setPage(u);
            backHistory.clear();
            forwardHistory.clear();
            // The actions are detached after clearing, since recordPage may have attached forward
            // for the outgoing page.
            backButton.removeCurrentActionListener(backAction);
            forwardButton.removeCurrentActionListener(forwardAction);
        } catch (AssertionError|Exception e) {
            // A failure is reported in the status line with the requested topic.
            SwingStyle.showStatus(this, "No se ha encontrado: '"+t+"'");
        }
        // FOCUS PANE
        SwingStyle.requestFocusSafely(((JComponent)getContentPane()));
    }
    private void goBack(ActionEvent ev) {
        if (!backHistory.isEmpty()) {
            // Loading the head entry lets recordPage see it equals the back head, pop it and push
            // the current page onto forward.
            pane.setPage((URL)backHistory.getFirst());
        }
    }
    private void goForward(ActionEvent ev) {
        if (!forwardHistory.isEmpty()) {
            pane.setPage((URL)forwardHistory.getFirst());
        }
    }
    private void prevSection(ActionEvent ev) {
        // Section neighbours are looked up by the current page's URL path; a null answer leaves
        // the page unchanged.
        String t = pane.getPage().getPath();
        t = repository.getPrevLink(t);
        if (t!=null) pane.setPage(resolveUrl(t));
    }
    private void nextSection(ActionEvent ev) {
        String t = pane.getPage().getPath();
        t = repository.getNextLink(t);
        if (t!=null) pane.setPage(resolveUrl(t));
    }
    /**
     * Maps a topic through the builder to a class-path resource under /man/; on any failure it
     * shows the error and returns null.
     */
    private URL resolveUrl(String l) {
        try {
            String p = repository.getTopicName(l);
            if (p==null) {
                throw new IOException("No se ha encontrado: "+l);
            }
            p = "/man/"+p;
            URL u = ManPageFrame.class.getResource(p);
            if (u==null) throw new IOException("No se ha encontrado: "+p);
            return u;
        } catch (AssertionError|Exception e) {
            SwingStyle.showThrowable(this, e);
            return null;
        }
    }
    /**
     * Called by the pane before each load, while getPage still returns the outgoing page.
     */
    void recordPage(URL u) {
        URL p = pane.getPage();
        // Example: back [A], showing B, loading A pops A and pushes B to forward, giving back []
        // and forward [B]. Loading C instead pushes B to back and clears forward unless its head
        // is C, which is popped.
        if (!backHistory.isEmpty() &&
            ObjectUtil.equal(backHistory.getFirst(), u)
        ) {
            backHistory.removeFirst();
            if (p!=null) forwardHistory.addFirst(p);
        } else {
            if (p!=null) backHistory.addFirst(p);
            if (!forwardHistory.isEmpty()) {
                if (ObjectUtil.equal(forwardHistory.getFirst(), u)) forwardHistory.removeFirst();
                else forwardHistory.clear();
            }
        }
        while (backHistory.size()>100) backHistory.removeLast();
        while (forwardHistory.size()>100) forwardHistory.removeLast();
        // Each button keeps its action only while its list has entries.
        backButton.setActionListener(backHistory.isEmpty()? null : backAction);
        forwardButton.setActionListener(forwardHistory.isEmpty()? null : forwardAction);
    }
    
}
