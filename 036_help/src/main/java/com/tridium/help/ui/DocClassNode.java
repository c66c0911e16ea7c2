/*
 * Builds the children of one class entry in the documentation tree, and builds them only when they
 * are first needed. When the tree first asks for children, populate resolves the node's content
 * ord to a .bajadoc file and parses it into a ClassDoc. It then adds one DocClassMemberNode per
 * property, action, topic, constructor, method and field, in that order. Each member's ord is the
 * class ord plus '#' and the member's anchor, so following it opens that member. Static helpers
 * format parameter lists and turn a signature into a string that can be used as a fragment.
 */
package com.tridium.help.ui;

import com.tridium.help.bajadoc.ActionDoc;
import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.ConstructorDoc;
import com.tridium.help.bajadoc.FieldDoc;
import com.tridium.help.bajadoc.MethodDoc;
import com.tridium.help.bajadoc.Parameter;
import com.tridium.help.bajadoc.PropertyDoc;
import com.tridium.help.bajadoc.TopicDoc;
import com.tridium.help.bajadoc.parser.BajadocParser;

import java.util.ArrayList;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;

/**
 * DocClassNode represents a class's metadata (methods, properties, fields, etc).
 */
public class DocClassNode
  extends HelpTreeNode
{
  /**
   * The label and icon are fixed here; the content ord must name the class's .bajadoc file,
   * because populate resolves and parses it.
   */
  public DocClassNode(HelpTreeNode parent, BOrd content, String text, BImage icon)
  {
    super(parent, content);
    this.name = text;
    this.icon = icon;
  }

  public String getText()
  {
    return name;
  }

  public BImage getIcon()
  {
    return icon;
  }

  /**
   * Children are parsed at most once: populate stores them in kids and HelpTreeNode keeps the
   * returned array, so later calls reuse it.
   */
  protected HelpTreeNode[] buildChildNodes()
  {
    if (kids == null)
    {
      populate();
    }
    return kids;
  }

  private void populate()
  {
    // Set before parsing so that a failed resolve or parse leaves the node with no children rather
    // than null, and the parse is not retried on the next expansion.
    kids = new HelpTreeNode[0];

    try
    {
      ArrayList temp = new ArrayList();
  
      BIFile file = (BIFile)getContentOrd().resolve().get();
      // The cast expects the parsed root to be a ClassDoc; any other result throws and is handled
      // by the catch below.
      ClassDoc classDoc = (ClassDoc)new BajadocParser().parse(file.getInputStream());

      // The call order fixes the display order of the groups; within each group the ClassDoc
      // accessor supplies the order.
      loadProperties(classDoc, temp);
      loadActions(classDoc, temp);
      loadTopics(classDoc, temp);
      loadConstructors(classDoc, temp);
      loadMethods(classDoc, temp);
      loadFields(classDoc, temp);

      // Copied into an array because kids is typed HelpTreeNode[] while the raw list holds
      // Objects.
      kids = new HelpTreeNode[temp.size()];
      for(int i=0; i<temp.size(); i++)
        kids[i] = (HelpTreeNode)temp.get(i);
    }
    catch(Exception e)
    {
      // Errors are only printed; the empty array set above stays as the result.
      e.printStackTrace();
    }
  }

  private void loadProperties(ClassDoc classDoc, ArrayList temp)
  {
    PropertyDoc[] children = classDoc.propertiesSorted();
    if (children.length > 0)
    {
      // One icon is made per group from the first member and reused for every member of that
      // group, so all members of a group show the same icon.
      BImage icon = BImage.make(children[0].icon());
      for(int i=0; i<children.length; ++i)
      {
        PropertyDoc child = children[i];
        BOrd content = BOrd.make(getContentOrd().toString() + "#" + child.anchor());
        temp.add(new DocClassMemberNode(this, content, child.name(), icon));
      }
    }
  }

  private void loadActions(ClassDoc classDoc, ArrayList temp)
  {
    ActionDoc[] children = classDoc.actionsSorted();
    if (children.length > 0)
    {
      BImage icon = BImage.make(children[0].icon());
      for(int i=0; i<children.length; ++i)
      {
        ActionDoc child = children[i];
        StringBuffer text = new StringBuffer();
        text.append(child.name());
        // An action has at most one parameter, so it goes through resolveParameter; an action
        // reset with a null parameter is labelled reset().
        text.append(resolveParameter(child.parameter()));
        BOrd content = BOrd.make(getContentOrd().toString() + "#" + child.anchor());
        temp.add(new DocClassMemberNode(this, content, text.toString(), icon));
      }
    }
  }

  private void loadTopics(ClassDoc classDoc, ArrayList temp)
  {
    TopicDoc[] children = classDoc.topicsSorted();
    if (children.length > 0)
    {
      BImage icon = BImage.make(children[0].icon());
      for(int i=0; i<children.length; ++i)
      {
        TopicDoc child = children[i];
        // Topics link by their name rather than by an anchor, so the fragment is the topic name as
        // given.
        BOrd content = BOrd.make(getContentOrd().toString() + "#" + child.name());
        temp.add(new DocClassMemberNode(this, content, child.name(), icon));
      }
    }
  }

  private void loadConstructors(ClassDoc classDoc, ArrayList temp)
  {
    ConstructorDoc[] children = classDoc.constructors();
    if (children.length > 0)
    {
      BImage icon = BImage.make(children[0].icon());
      for(int i=0; i<children.length; ++i)
      {
        ConstructorDoc child = children[i];
        StringBuffer text = new StringBuffer();
        text.append(child.name());
        // Constructors and methods carry their full parameter list in the label, for example
        // add(int x), which keeps overloads apart in the tree.
        text.append(resolveParameters(child.parameters()));
        BOrd content = BOrd.make(getContentOrd().toString() + "#" + child.anchor());
        temp.add(new DocClassMemberNode(this, content, text.toString(), icon));
      }
    }
  }

  private void loadMethods(ClassDoc classDoc, ArrayList temp)
  {
    MethodDoc[] children = classDoc.methodsSorted();
    if (children.length > 0)
    {
      BImage icon = BImage.make(children[0].icon());
      for(int i=0; i<children.length; ++i)
      {
        MethodDoc child = children[i];
        StringBuffer text = new StringBuffer();
        text.append(child.name());
        text.append(resolveParameters(child.parameters()));
        BOrd content = BOrd.make(getContentOrd().toString() + "#" + child.anchor());
        temp.add(new DocClassMemberNode(this, content, text.toString(), icon));
      }
    }
  }

  private void loadFields(ClassDoc classDoc, ArrayList temp)
  {
    FieldDoc[] children = classDoc.fieldsSorted();
    if (children.length > 0)
    {
      BImage icon = BImage.make(children[0].icon());
      for(int i=0; i<children.length; ++i)
      {
        FieldDoc child = children[i];
        BOrd content = BOrd.make(getContentOrd().toString() + "#" + child.anchor());
        temp.add(new DocClassMemberNode(this, content, child.name(), icon));
      }
    }
  }

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

  private String resolveParameter(Parameter parameter)
  {
    if (parameter == null)
    {
      // Wraps the optional single parameter in an array so actions share the list formatting: null
      // gives "()", and a parameter x of type int gives "(int x)".
      return resolveParameters(new Parameter[0]);
    }
    else
    {
      return resolveParameters(new Parameter[]{parameter} );
    }
  }

  public static String resolveParameters(Parameter[] parameters)
  {
    // Builds a list in parentheses of type display name and parameter name pairs, joined by ", ".
    // Null or empty input gives "()", and parameters a of type int and b of type String give "(int
    // a, String b)".
    StringBuffer text = new StringBuffer("(");
    if (parameters != null && parameters.length > 0)
    {
      text.append(parameters[0].type().displayName());
      text.append(" ");
      text.append(parameters[0].name());
      for(int i=1; i<parameters.length; ++i)
      {
        text.append(", ");
        text.append(parameters[i].type().displayName());
        text.append(" ");
        text.append(parameters[i].name());
      }
    }
    text.append(")");
    return text.toString();
  }

  public static String makeFragment(String text)
  {
    // Replaces each '(', ')', '[', ']', ',' and space with an underscore and leaves all other
    // characters alone, so "foo(int[], String)" becomes "foo_int____String_".
    StringBuffer temp = new StringBuffer(text);
    for(int i=temp.length()-1; i>=0; i--)
    {
      char c = temp.charAt(i);
      if (c == '(' || c == ')' ||
          c == '[' || c == ']' ||
          c == ',' || c == ' ')
        temp.setCharAt(i, '_');
    }

    return temp.toString();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BImage icon;
  private String name;

}
