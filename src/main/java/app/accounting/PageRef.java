/*
 * Describes a generated HTML page by name, path, group, tooltip and anchor, and works out relative
 * links between pages that sit at most one folder deep.
 */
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
        // Rejects any path with more than one slash, so a path is either "name" or "folder/name";
        // "a/b/c" throws.
        if (path.indexOf('/') != path.lastIndexOf('/'))
          throw new IllegalArgumentException();

        this.name = name;
        // ".html" is added here, so callers pass the path without an extension.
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


    public String relativePathTo(PageRef target)
      {
        int slash = path.indexOf('/');
        int targetSlash = target.path.indexOf('/');

        if (slash < 0 || targetSlash < 0)
          {
            // From "a/x.html" to the root page "y.html" this gives "../y.html"; from a root page
            // the target path is returned as stored, for example "b/z.html".
            return slash >= 0 ? ("../" + target.path) : target.path;
          }

        String folder = path.substring(0, slash);
        String targetFolder = target.path.substring(0, targetSlash);

        // In the same folder the folder part is dropped, so "a/x.html" to "a/z.html" gives
        // "z.html"; across folders, "a/x.html" to "b/z.html" gives "../b/z.html".
        return folder.equals(targetFolder)
          ? target.path.substring(targetSlash + 1) : ("../" + target.path);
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
