/*
 * Read-only, unfocusable HTML view that loads help pages through the frame's repository and
 * records each load in the frame's history. The hovered URL kept here and the press point in
 * pressX and pressY let the mouse listener follow links too.
 */
package app.accounting;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

// CONTENT PANE
class HelpPane extends JEditorPane {
    /**
     * Link under the pointer, set on ENTERED and cleared on EXITED or on a page load; null means
     * no link is hovered.
     */
    URL hoverUrl;
    int pressX = 0;
    int pressY = 0;
    final ManPageFrame frame;
    HelpPane(ManPageFrame m) {
        super();
        frame = m;
        setEditorKit(new ManEditorKit());
        setEditable(false);
        setFocusable(false);
        addHyperlinkListener((ev)-> {
            if (ev.getEventType()==HyperlinkEvent.EventType.ACTIVATED) {
                followLink(ev.getURL());
            } else if (ev.getEventType()==HyperlinkEvent.EventType.ENTERED) {
                hoverUrl = ev.getURL();
            } else if (ev.getEventType()==HyperlinkEvent.EventType.EXITED) {
                hoverUrl = null;
            }
        });
        addMouseListener(new LinkClickListener(this, m));
    }
    /**
     * Joins the repository's page part, the resource's own bytes and the related part, in that
     * order, then turns non-ASCII bytes of the whole stream into HTML entities.
     */
    protected InputStream getStream(URL w) throws IOException {
        InputStream r = frame.repository.openPage(w);
        InputStream d = super.getStream(w);
        InputStream b = frame.repository.openRelated(w);
        InputStream c = new SequenceInputStream(r, d);
        c = new SequenceInputStream(c, b);
        c = new HtmlEntityInputStream(c);
        return c;
    }
    public void setPage(URL w) {
        try {
            hoverUrl = null;
            // recordPage runs before the load so it can still read the outgoing page from getPage.
            frame.recordPage(w);
            super.setPage(w);
        } catch (AssertionError|Exception e) {
            setText(e.toString());
        }
    }
    final void followLink(URL u) {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        setPage(u);
    }
    public void paint(Graphics gr) {
        Graphics2D g2 = (Graphics2D)gr;
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        super.paint(g2);
    }
}
