package app.accounting;

public class PageRef
  {
    private String name;
    private String path;
    private String group;
    private String tooltip;


    private String anchor;


    public PageRef(String name, String path,
      String group, String tooltip, String anchor)
      {
        // The path may contain at most one '/', meaning one group folder and a name.
        if (path.indexOf('/') != path.lastIndexOf('/'))
          throw new IllegalArgumentException();

        this.name = name;
        this.path = path + ".html";
        this.group = group;
        this.tooltip = tooltip;
        this.anchor = anchor;
      }


    public String getName()
      {
        return name;
      }


    public String getPath()
      {
        return path;
      }


    /**
     * Builds a link from this page to the target. The same group gives the bare file name;
     * otherwise the link goes up one level when this page is in a group. For example, "a/x.html"
     * to "b/y.html" gives "../b/y.html".
     */
    public String relativePathTo(PageRef target)
      {
        int n1 = path.indexOf('/');
        int n2 = target.path.indexOf('/');

        if (n1 < 0 || n2 < 0)
          {
            return n1 >= 0 ? ("../" + target.path) : target.path;
          }

        String g1 = path.substring(0, n1);
        String g2 = target.path.substring(0, n2);

        return g1.equals(g2)
          ? target.path.substring(n2 + 1) : ("../" + target.path);
      }


    public String getGroup()
      {
        return group;
      }


    public String getTooltip()
      {
        return tooltip;
      }


    public String getAnchor()
      {
        return anchor;
      }
  }
