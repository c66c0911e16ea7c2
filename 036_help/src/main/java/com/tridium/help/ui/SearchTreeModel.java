/*
 * Tree model behind the help Search tab; its roots are the results of the last search. search
 * queries the shared Searcher and turns each result ord into a SearchNode. Each node gets an icon
 * and a readable label derived from the ord's path, and the tree is then laid out again. HTML
 * results are labelled with their page title when htmlTitle can find one. Until the first search
 * the model has no roots.
 */
package com.tridium.help.ui;

import com.tridium.help.SearchResult;
import com.tridium.help.Searcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.baja.file.types.text.BHtmlFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;

/**
 * SearchTreeModel represents a page in the Help Browser 
 * Search tab.
 */
public class SearchTreeModel
  extends TreeModel
{
  public SearchTreeModel()
  {
  	roots = new SearchNode[0];
  }

  public void search(String searchString)
  {
  	// The tree is marked busy for the whole search; exitBusy sits in finally so the busy state
  	// ends even if the search throws.
  	getTree().enterBusy();
  	try
  	{
      SearchResult[] results = Searcher.getInstance().search(searchString);  	
      if (results.length == 0)
      {
	    // An empty result still yields one root, labelled "(none found)" with BOrd.NULL, so
	    // double-clicking it does nothing.
	    roots = new SearchNode[1];
	    roots[0] = new SearchNode(this, BOrd.NULL, "(none found)", SearchNode.NONE);
      }
      else
      {
	    roots = new SearchNode[results.length];
  	    for(int i=0; i<results.length; i++)
  	    {
  	      BOrd ord = results[i].ord();
  	      
  	      String name = ord.toString();
  	      BImage icon = SearchNode.NONE;
          
          if (name.endsWith("package-index.bajadoc"))
          {
            icon = SearchNode.BAJADOC;
            name = name.substring("module://".length());
          	int docPos = name.indexOf("/doc/");
          	if (docPos != -1)
          	{
          	  name = name.substring(docPos + "/doc/".length());
          	}
            int slashPos = name.lastIndexOf('/');
            if (slashPos != -1)
            {
              name = name.substring(0, slashPos);
            }
            name = name.replace('/', '.');
            name = name + " Package";
          }
          else if (name.endsWith("module-index.bajadoc"))
          {
            icon = SearchNode.BAJADOC;
            name = name.substring("module://".length());
            int i2 = name.indexOf('/');
            if (i2 != -1)
            {
          	  name = name.substring(0, i2);
          	}
          	name = TextUtil.capitalize(name);
            name = name + " Module";
          }
          else if (name.endsWith(".bajadoc"))
          {
            icon = SearchNode.BAJADOC;
            name = name.substring(0, name.length() - ".bajadoc".length());
            int slashPos = name.lastIndexOf('/');
            if (slashPos != -1)
            {
              name = name.substring(slashPos+1);
            }
          }
          else
          {
          	String title = null;
          	
            if (name.endsWith(".html"))
            {
              icon = SearchNode.HTML;
              title = htmlTitle(ord);
            }
            else if (name.endsWith(".java"))
            {
              icon = SearchNode.JAVA;
            }
            
            // Without a title, the label is the last path segment, as for .java and other files.
            if (title == null)
            {
              int slashPos = name.lastIndexOf('/');
              if (slashPos != -1)
              {
                name = name.substring(slashPos+1);
              }
            }
            else
            {
            	name = title;
            }
          }
  	      roots[i] = new SearchNode(this, ord, name, icon);
  	    }
  	  }

      // Skipped when the search throws IOException; roots is assigned only after the search
      // returns, so the previous results stay.
      getTree().relayout();
  	}
  	catch(IOException e)
  	{
  	  e.printStackTrace();
  	}
  	finally
  	{
  	  getTree().exitBusy();
  	}
  }

  /**
   * Returns the text between <title> and </title> on the first line that contains <title>, matched
   * case-insensitively, so "<TITLE> Intro </TITLE>" yields "Intro". It returns null when the ord
   * is not an HTML file, when no line has <title>, when the closing tag is missing from that line
   * or comes before the opening tag, or when reading fails.
   */
  private static String htmlTitle(BOrd ord)
  {
  	BObject got = ord.get();
  	if (!(got instanceof BHtmlFile))
  	{
  	  return null;
  	}
  	
  	try (BufferedReader in = new BufferedReader(new InputStreamReader(((BHtmlFile)got).getInputStream())))
  	{
  	  String line = in.readLine();
  	  while(line != null)
  	  {
	    // search case-insensitively, but return the title in its original case
	    String lower = TextUtil.toLowerCase(line);
	    int start = lower.indexOf("<title>");
	    if (start != -1)
	    {
  		  int end = lower.indexOf("</title>");
    	  if (end == -1 || start >= end)
    	  {
    	  	return null;
    	  }
          return line.substring(start + "<title>".length(), end).trim();
	    }
        line = in.readLine();
	  }
  	}
  	catch(Exception e)
  	{
  	  e.printStackTrace();
  	}
  	return null;
  }

  public int getRootCount()
  {    
    return roots.length; 
  }

  public TreeNode getRoot(int i) 
  { 
    return roots[i]; 
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private SearchNode[] roots;
}
