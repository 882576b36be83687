/*
 * Generates HTML help pages from topics registered in menu order. addTopic appends each topic to a
 * linked chain (first, last, next, and each node's link to the node added before it) and indexes
 * it in topics by keyOf. A page is served as two streams. openPage writes the head, breadcrumb
 * bar, navigation and title and leaves the body open; openRelated writes the related-topics list
 * and the navigation again, then closes the div, body and html. The caller inserts the page
 * content between the two streams. Both rendering steps share one byte buffer.
 */
package app.accounting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

public class HelpBuilder {
  private String title;
  private String formTopic;
  private String reportTopic;
  private String processTopic;
  private String configTopic;
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  /**
   * LinkedHashMap keeps insertion order; because keys are keyOf names, "/help/Frm_X.html" and
   * "Frm_X" reach the same topic.
   */
  private HashMap topics = new LinkedHashMap();
  private TopicNode first;
  private TopicNode last;
  /**
   * When null, the page uses 1em font sizes and an h1 title. When set, the value is written as the
   * CSS font-size and also drives the title font step and the separator spacing.
   */
  private Integer fontSize;

  public HelpBuilder(String title) {
    this.title = title;
  }

  public void setFontSize(Integer size) {
    fontSize = size;
  }

  public void setFormTopic(String name) {
    formTopic = name;
  }

  public void setReportTopic(String name) {
    reportTopic = name;
  }

  public void setProcessTopic(String name) {
    processTopic = name;
  }

  public void setConfigTopic(String name) {
    configTopic = name;
  }

  public void addTopic(String parent, String name, String title) {
    addTopic(parent, name, title, title);
  }

  public void addTopic(String parent, String name, String title, String label) {
    addTopic(parent, name, title, label, null);
  }

  public void addTopic(String parent, String name, String title, String label, String icon) {
    addTopic(parent, name, title, label, icon, null);
  }

  public void addTopic(String parent, String name, String title, String label,
      String icon, String relatedTopics) {
    assert parent == null || topics.containsKey(keyOf(parent));
    assert !topics.containsKey(name);
    PageRef p = new PageRef(parent, name, title, label, icon);
    // The new node's parent field is the previous last node, so getPrevLink and the Anterior link
    // go to the topic added just before this one.
    TopicNode v = new TopicNode(p, last, relatedTopics);
    if (first == null) first = v;
    if (last != null) last.next = v;
    last = v;
    topics.put(keyOf(name), v);
  }

  /**
   * Compares the argument directly with the keys, without keyOf, so a full .html path does not
   * match; callers must pass the bare key.
   */
  public boolean hasTopic(String path) {
    return topics.containsKey(path);
  }

  /**
   * Devuelve la llave de la primera página del menú.
   */
  public String getFirstLink() {
    return first == null ? null : keyOf(first.topic.getPath());
  }

  public String getNextLink(String path) {
    TopicNode v = findTopic(path, true);
    return v.next == null ? null : keyOf(v.next.topic.getPath());
  }

  public String getPrevLink(String path) {
    TopicNode v = findTopic(path, true);
    return v.getParent() == null ? null : keyOf(v.getParent().topic.getPath());
  }

  public InputStream openPage(URL url) throws IOException {
    // The URL path goes through keyOf, so any directory prefix is ignored; an unknown topic throws
    // IllegalArgumentException.
    return renderPage(findTopic(url.getPath(), true), false);
  }

  private InputStream renderPage(TopicNode v, boolean separate) throws IOException {
    try (Writer w = newWriter()) {
      w.write("<html><head><title>");
      w.write(v.topic.getTooltip()+" - "+title);
      w.write("</title>");
      // When separate is false, an inline stylesheet sets the body and code fonts; openPage always
      // passes false.
      if (!separate) {
        w.write("<style type='text/css'>");
        w.write("body{font-family:'Liberation Sans',sans-serif;");
        if (fontSize != null)
          w.write("font-size:"+fontSize+";}");
        else
          w.write("font-size:1em;}");
        if (fontSize != null)
          w.write("code,pre{font-size:"+fontSize+";}");
        else
          w.write("code,pre{font-family:"+
              "'Liberation Mono',monospace;font-size:1em;}");
        w.write("</style>");
      }
      w.write("</head>");
      if (separate) {
        w.write("<body>");
      } else {
        w.write("<body text='#000000' bgcolor='#FFFFFF' ");
        w.write("link='#0000CC' vlink='#0000CC' ");
        w.write("alink='#0000CC'>");
      }
      StringBuilder b = new StringBuilder();
      PageRef p = getParent(v.topic);
      String sep = fontSize == null ? "&nbsp; / &nbsp;" : " / ";
      // Walks getParent upward from this topic, inserting each link at the front so the bar reads
      // from the outermost ancestor down to the current group.
      while (p != null) {
        b.insert(0,
            "<a href='"+v.topic.relativePathTo(p)+"'>"+p.getGroup()+"</a>"+sep);
        p = getParent(p);
      }
      w.write("<div style='background-color:#f1f2f3;");
      w.write("padding: 4px 8px 4px 8px;'>");
      w.write("<table width='100%' border='0' ");
      w.write("cellpadding='0' cellspacing='0'><tr><td>");
      w.write(b.toString());
      w.write(v.topic.getGroup());
      w.write("</td>");
      w.write("<td> &nbsp; &nbsp; </td>");
      w.write("<td align='right'>");
      writeNav(w, v);
      w.write("&nbsp;</td></tr></table></div>");
      w.write("<div style='margin:8px'>");
      w.write("<center>");
      if (fontSize == null) {
        w.write("<h1>");
      } else {
        // Maps the size onto a relative font step using integer division: 14 gives +2, 22 gives +4
        // and 10 gives +1.
        int size2 = 2+(fontSize-14)/4;
        w.write("<p><font size=+"+size2+">" );
      }
      String path = keyOf(v.topic.getPath());
      String icon = v.topic.getAnchor();
      // Without an anchor, the icon is chosen by key prefix (Frm_, Inf_ or Pro_), and other keys
      // get no icon; an anchor is written as the image source.
      if (icon == null) {
        if (path.startsWith("Frm_"))
          w.write("<img src='../img/formulario.png'>&nbsp;");
        else if (path.startsWith("Inf_"))
          w.write("<img src='../img/informe.png'>&nbsp;");
        else if (path.startsWith("Pro_"))
          w.write("<img src='../img/proceso.png'>&nbsp;");
      } else {
        w.write("<img src='");
        w.write(icon);
        w.write("'>&nbsp;");
      }
      w.write(v.topic.getTooltip());
      if (fontSize == null) {
        w.write("</h1>");
      } else {
        w.write("</font>");
      }
      w.write("</center>\n");
      // The body and the margin div stay open here; renderRelated closes them.
      return toStream(w);
    }
  }

  /**
   * Devuelve el final de la página, con los temas relacionados y la
   * navegación.
   */
  public InputStream openRelated(URL url) throws IOException {
    return renderRelated(findTopic(url.getPath(), true), false);
  }

  private InputStream renderRelated(TopicNode v, boolean separate) throws IOException {
    try (Writer w = newWriter()) {
      ArrayList list = new ArrayList();
      // Related names come from the trimmed comma-separated list, followed by the form, report,
      // process or configuration topic that matches the key prefix or icon. Each name must resolve
      // to a registered topic because its node is dereferenced directly.
      if (v.relatedTopics != null) {
        StringTokenizer tokens = new StringTokenizer(v.relatedTopics, ",");
        while (tokens.hasMoreTokens()) {
          list.add(tokens.nextToken().trim());
        }
      }
      String path = keyOf(v.topic.getPath());
      String icon = v.topic.getAnchor();
      if (formTopic != null &&
          (path.startsWith("Frm_") || "../img/formulario.png".equals(icon))) {
        list.add(formTopic);
      }
      if (reportTopic != null &&
          (path.startsWith("Inf_") || "../img/informe.png".equals(icon))) {
        list.add(reportTopic);
      }
      if (processTopic != null &&
          (path.startsWith("Pro_") || "../img/proceso.png".equals(icon))) {
        list.add(processTopic);
      }
      if (configTopic != null &&
          "../img/configurar.png".equals(icon)) {
        list.add(configTopic);
      }
      if (list.size() > 0) {
        w.write("<br><br><p><b>Temas relacionados:</b><ul>\n");
        for (int i = 0; i < list.size(); ++i) {
          TopicNode t = (TopicNode)topics.get(keyOf((String)list.get(i)));
          w.write("<li><a href='");
          w.write(v.topic.relativePathTo(t.topic));
          w.write("'>");
          w.write(t.topic.getTooltip());
          w.write("</a>\n");
        }
        w.write("</ul>\n");
      }
      if (list.isEmpty()) w.write("<p>");
      w.write("<br><center>");
      writeNav(w, v);
      w.write("</center>");
      if (separate) w.write("<br>");
      w.write("</div>");
      w.write("</body></html>\n");
      return toStream(w);
    }
  }

  /**
   * Anterior links to the topic added before this one and Siguiente to the one added after; at
   * either end of the chain, the word is written without a link.
   */
  private void writeNav(Writer w, TopicNode v) throws IOException {
    if (v.getParent() != null) {
      w.write("<a href='");
      w.write(v.topic.relativePathTo(v.getParent().topic));
      w.write("'>");
    }
    w.write("Anterior");
    if (v.getParent() != null) {
      w.write("</a>");
    }
    w.write(fontSize == null ? " &nbsp;/&nbsp;&nbsp;" : " /&nbsp;");
    if (v.next != null) {
      w.write("<a href='");
      w.write(v.topic.relativePathTo(v.next.topic));
      w.write("'>");
    }
    w.write("Siguiente");
    if (v.next != null) {
      w.write("</a>");
    }
  }

  private TopicNode findTopic(String name, boolean required) {
    TopicNode v = (TopicNode)topics.get(keyOf(name));
    if (v == null && required) {
      throw new IllegalArgumentException("No existe: "+name);
    }
    return v;
  }

  /**
   * Returns the topic named by p.getName(), or null when that name is null; a name that is not
   * registered throws IllegalArgumentException.
   */
  private PageRef getParent(PageRef p) {
    PageRef t = null;
    String name = p.getName();
    if (name != null) t = findTopic(name, true).topic;
    return t;
  }

  /**
   * Drops a trailing .html and then everything up to the last '/', so "/help/Frm_X.html" gives
   * "Frm_X"; null stays null.
   */
  private String keyOf(String path) {
    if (path != null) {
      String ext = ".html";
      if (path.endsWith(ext)) {
        path = path.substring(0, path.length() - ext.length());
      }
      path = path.substring(path.lastIndexOf('/') + 1);
    }
    return path;
  }

  public String getTopicName(String path) {
    TopicNode v = findTopic(path, false);
    return v == null ? null : v.topic.getPath();
  }

  /**
   * Resets the shared buffer, so each page part must be turned into a stream by toStream before
   * the next rendering starts; ISO-8859-1 writes one byte per character.
   */
  private Writer newWriter() throws UnsupportedEncodingException {
    buffer.reset();
    return new OutputStreamWriter(buffer, "ISO-8859-1");
  }

  /**
   * Convierte en un flujo de entrada lo escrito en un objeto obtenido de
   * {@code newWriter}.
   */
  private InputStream toStream(Writer w) throws IOException {
    w.flush();
    byte[] data = buffer.toByteArray();
    // The bytes are copied before the reset, so the returned stream stays valid while the buffer
    // is reused; closing the writer afterwards has no effect on a ByteArrayOutputStream.
    buffer.reset();
    return new ByteArrayInputStream(data);
  }
}
