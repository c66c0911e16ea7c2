package com.tridium.hx.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BPxView;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.ui.BLabel;
import javax.baja.ui.BValueBinding;
import javax.baja.ui.pane.BCanvasPane;
import javax.baja.ui.px.PxEncoder;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.WebOp;

import com.tridium.sys.Nre;

/**
 * The jobs of the views that the hx part serves, beneath the hx module's class loader: each view
 * is asked for a page (or a form is posted to it) as the web service hands on a request, on the
 * station that HxJobs.tree() makes.
 */
public class HxViewJobs
{
  /** A request of the ord handed to the view; "status type\nbody" of the answer. */
  public static String serve(BHxView view, String ord, String method, Map<String, String> form,
    Map<String, String> headers, String body) throws Exception
  {
    HxJobs.tree();
    Map<String, String> h = new HashMap<String, String>();
    h.put("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0");
    if (headers != null) h.putAll(headers);
    headers = h;
    Servlets.Answer a = new Servlets.Answer();
    // the request of a logged in admin
    BUser admin = ((BUserService)Sys.getService(BUserService.TYPE)).getAdmin();
    OrdTarget target = BOrd.make(ord).resolve(null, new javax.baja.sys.BasicContext(admin, "en"));
    view.service(new WebOp(target, new javax.baja.web.BWebService(),
      Servlets.request(method, "/ord", ord, form, headers, body), Servlets.response(a)));
    return a.status + " " + a.contentType + "\n" + a.body();
  }

  /** The names and values of the inputs and selects of a page, as its form posts them. */
  public static Map<String, String> formOf(String page)
  {
    Map<String, String> form = new LinkedHashMap<String, String>();
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("<input([^>]*)>").matcher(page);
    while (m.find())
    {
      String a = m.group(1);
      String name = attr(a, "name"), value = attr(a, "value");
      if (name == null) continue;
      if ((a.contains("'checkbox'") || a.contains("'radio'")) && !a.contains("checked")) continue;
      form.put(name, value == null ? "" : value);
    }
    m = java.util.regex.Pattern.compile("<select([^>]*)>(.*?)</select>", java.util.regex.Pattern.DOTALL).matcher(page);
    while (m.find())
    {
      java.util.regex.Matcher o = java.util.regex.Pattern.compile("<option value='([^']*)' selected").matcher(m.group(2));
      if (attr(m.group(1), "name") != null && o.find()) form.put(attr(m.group(1), "name"), o.group(1));
    }
    return form;
  }

  static String attr(String tag, String name)
  {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + name + "=['\"]([^'\"]*)['\"]").matcher(tag);
    return m.find() ? m.group(1).replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'") : null;
  }

  public static BHxView view(String type) { return (BHxView)Sys.getType(type).getInstance(); }

  /**
   * A px file made here (a canvas with a label, and a label bound to the boiler's setpoint), a px
   * view of the boiler on it, and the page of the hx agent that the runtime offers for that px
   * view; the page and the scripts it names are laid in target/px-page for a browser.
   */
  public static String pxPage() throws Exception
  {
    BComponent boiler = (BComponent)BOrd.make("station:|slot:/plant/boiler").get(HxJobs.tree());
    BCanvasPane canvas = new BCanvasPane();
    canvas.set(BCanvasPane.viewSize, javax.baja.gx.BSize.make(240, 110));
    BLabel title = new BLabel("Boiler room");
    title.setLayout(javax.baja.ui.BLayout.makeAbs(10, 10, 160, 24));
    canvas.add("title", title);
    BLabel value = new BLabel("?");
    value.setLayout(javax.baja.ui.BLayout.makeAbs(10, 40, 160, 24));
    BValueBinding binding = new BValueBinding();
    binding.setOrd(BOrd.make("station:|slot:/plant/boiler"));
    value.add("binding", binding);
    canvas.add("setpoint", value);
    // a desktop field editor in the page, bound to the boiler's label (drawn by the generic editor)
    com.tridium.workbench.fieldeditors.BStringFE fe = new com.tridium.workbench.fieldeditors.BStringFE();
    fe.setLayout(javax.baja.ui.BLayout.makeAbs(10, 70, 200, 24));
    javax.baja.workbench.fieldeditor.BWbFieldEditorBinding feBinding = new javax.baja.workbench.fieldeditor.BWbFieldEditorBinding();
    feBinding.setOrd(BOrd.make("station:|slot:/plant/boiler/label"));
    fe.add("binding", feBinding);
    canvas.add("labelEditor", fe);
    File px = new File(Nre.stationHome, "boiler.px");
    try (OutputStream out = new FileOutputStream(px)) { new PxEncoder(out).encodeDocument(canvas); }
    if (boiler.get("room") == null)
      boiler.add("room", new BPxView(null, null, null, BOrd.make("file:" + px.getAbsolutePath())));

    // the hx agent the runtime makes of the px view
    AgentList agents = boiler.getAgents(null);
    BHxView pxView = null;
    for (int i=0; i<agents.size(); ++i)
      if (agents.get(i).getAgentId().equals("room/hx")) pxView = (BHxView)agents.get(i).getInstance();
    String page = serve(pxView, "station:|slot:/plant/boiler", "GET", null, null, null);

    File dir = new File(System.getProperty("hx.pageDir", "target/px-page"));
    dir.mkdirs();
    Files.write(new File(dir, "page.html").toPath(), page.substring(page.indexOf('\n') + 1).getBytes("UTF-8"));
    for (String js : new String[] { "javax/baja/hx/hx.js", "com/tridium/hx/px/hxPx.js" })
    {
      File f = new File(dir, "module/hx/" + js);
      f.getParentFile().mkdirs();
      try (InputStream in = BHxView.class.getClassLoader().getResourceAsStream(js)) { Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
    }
    return pxView.getType() + "\n" + page;
  }

  /**
   * The page of the property sheet of the plant's pump folder (of the hx views the registry offers
   * on it) for the logged in admin: the path bar that the web profile draws above the view (the
   * nav path of the target, its children, the view menu).
   */
  public static String pathBar() throws Exception
  {
    HxJobs.tree();
    String ord = "station:|slot:/plant/pumps";
    BHxView view = (BHxView)((BComponent)BOrd.make(ord).get()).getAgents(null).filter(javax.baja.agent.AgentFilter.is(BHxView.TYPE)).get("hx:HxPropertySheet").getInstance();
    String page = serve(view, ord, "GET", null, null, null);
    return view.getType() + "\n" + page.substring(page.indexOf("<div class='hx-PathBar-border'"), page.indexOf("hx.fixHxPathBar();"));
  }

  /**
   * The right click on the plant in the path bar of a user whose nav file gives the plant two
   * children: the script that shows the menu of those children.
   */
  public static String pathBarMenu() throws Exception
  {
    HxJobs.tree();
    File nav = new File(Nre.stationHome, "admin.nav");
    Files.write(nav.toPath(), ("<nav><node name='plant' ord='station:|slot:/plant' icon='module://icons/x16/folder.png'>"
      + "<node name='boiler' ord='station:|slot:/plant/boiler' icon='module://icons/x16/folder.png'/>"
      + "<node name='pumps' ord='station:|slot:/plant/pumps' icon='module://icons/x16/folder.png'/></node></nav>").getBytes("UTF-8"));
    BUser admin = ((BUserService)Sys.getService(BUserService.TYPE)).getAdmin();
    admin.setNavFile(BOrd.make("file:" + nav.getAbsolutePath()));
    try
    {
      Map<String, String> form = new LinkedHashMap<String, String>();
      form.put("hx.event", "BHxPathBar-PathMouseEvent");
      form.put("hx.path", "");
      form.put("navOrd", "station:|slot:/plant");
      form.put("button", "right");
      form.put("x", "5");
      form.put("y", "5");
      return serve(com.tridium.hx.BHxPathBar.INSTANCE, "station:|slot:/plant", "POST", form, null, null);
    }
    finally
    {
      admin.setNavFile(BOrd.NULL);
    }
  }

  /**
   * The property sheet of the boiler with values of several types, then a post of new values:
   * the markup of each field editor, and the values saved.
   */
  public static String propertySheet() throws Exception
  {
    BComponent plant = HxJobs.tree();
    BComponent boiler = (BComponent)plant.get("tank");
    if (boiler == null)
    {
      plant.add("tank", boiler = new BComponent());
      boiler.add("label", BString.make("Tank"));
      boiler.add("setpoint", javax.baja.sys.BDouble.make(40));
      boiler.add("enabled", javax.baja.sys.BBoolean.FALSE);
      boiler.add("serviced", BAbsTime.make(2026, javax.baja.sys.BMonth.march, 4, 9, 30));
      boiler.add("cycle", BRelTime.makeMinutes(15));
      boiler.add("pin", BPassword.make("s3cret"));
      boiler.add("start", javax.baja.sys.BTime.make(6, 45, 0));
      // an absolute time that names the desktop relaxed editor: its web twin edits it
      boiler.add("relaxedUntil", BAbsTime.NULL, 0, javax.baja.sys.BFacets.make("fieldEditor", "workbench:RelaxedFE"), null);
    }
    String page = serve(view("hx:HxPropertySheet"), "station:|slot:/tank", "GET", null, null, null);
    // the form as a browser posts it back: every field of the page, some of them changed
    Map<String, String> form = formOf(page);
    form.put("setpoint.value", "68.25");
    form.put("label.value", "Boiler 4");
    form.put("enabled.value", "true");
    String posted = serve(view("hx:HxPropertySheet"), "station:|slot:/tank", "POST", form, null, null);
    return page + "\n---\n" + posted.substring(0, posted.indexOf('\n')) + " setpoint=" + boiler.get("setpoint")
      + " label=" + boiler.get("label") + " cycle=" + boiler.get("cycle") + " pinKept=" + ((BPassword)boiler.get("pin")).validate("s3cret");
  }

  /**
   * The property sheet of a logger posted back unchanged: its time is shown in a zone five hours
   * east of its own, and its offset of minus three hours has only a maximum of 30 minutes. The
   * page, and the values before and after the post.
   */
  public static String unchangedSave() throws Exception
  {
    BComponent plant = HxJobs.tree();
    BComponent logger = (BComponent)plant.get("logger");
    if (logger == null)
    {
      plant.add("logger", logger = new BComponent());
      logger.add("lastRun", BAbsTime.make(2026, javax.baja.sys.BMonth.march, 4, 9, 30, 0, 0, javax.baja.timezone.BTimeZone.UTC), 0,
        javax.baja.sys.BFacets.make("TimeZone", javax.baja.timezone.BTimeZone.make("Plus5", 5 * 3600000)), null);
      logger.add("offset", BRelTime.makeHours(-3), 0, javax.baja.sys.BFacets.make("max", BRelTime.makeMinutes(30)), null);
    }
    String before = logger.get("lastRun") + ", " + logger.get("offset");
    String page = serve(view("hx:HxPropertySheet"), "station:|slot:/logger", "GET", null, null, null);
    serve(view("hx:HxPropertySheet"), "station:|slot:/logger", "POST", formOf(page), null, null);
    return page + "\n---\n" + before + " -> " + logger.get("lastRun") + ", " + logger.get("offset");
  }

  /**
   * The action view asked for the action menu of a locked out user, then to invoke its
   * clearLockOut action asynchronously: the menu, the answers, and the user's lock before and after.
   */
  public static String actionView() throws Exception
  {
    HxJobs.tree();
    BUserService users = (BUserService)Sys.getService(BUserService.TYPE);
    BUser op1 = (BUser)users.get("op1");
    if (op1 == null) { op1 = new BUser(); users.add("op1", op1); }
    op1.setLockOut(true);
    String ord = "station:|slot:/Services/UserService/op1";
    Map<String, String> h = new HashMap<String, String>();
    h.put("X-Hx-Request", "actionMenu");
    String menu = serve(view("hx:HxActionView"), ord, "POST", null, h, ord);
    boolean before = op1.getLockOut();
    h.put("X-Hx-Request", "action");
    String invoked = serve(view("hx:HxActionView"), ord, "POST", null, h, ord + "/clearLockOut\nnull");
    // a page without the mark is not an asynchronous request
    return menu + "\n---\n" + invoked + "\n---\nlockOut " + before + " -> " + op1.getLockOut();
  }

  /**
   * The user manager of the user service: its table, then the New command's last step posted
   * with a name, and once with an empty name.
   */
  public static String userManager() throws Exception
  {
    HxJobs.tree();
    String ord = "station:|slot:/Services/UserService";
    String page = serve(view("hx:HxUserManager"), ord, "GET", null, null, null);
    StringBuffer r = new StringBuffer(page).append("\n---\n");
    for (String name : new String[] { "op2", "" })
    {
      Map<String, String> form = new LinkedHashMap<String, String>();
      form.put("hx.event", "CompTableViewCommands-New");
      form.put("hx.path", "");
      form.put("step", "2");
      form.put("type", "0");
      form.put("num", "1");
      form.put("row.col0.value", name);
      form.put("row.col1.value", "Operator Two");
      form.put("row.col2.value", "true");
      form.put("row.col4.value", "Boiler2026pw");
      form.put("row.col5.value", "op2@example.org");
      try
      {
        r.append(serve(view("hx:HxUserManager"), ord, "POST", form, null, null)).append('\n');
      }
      catch (Exception e)
      {
        r.append("refused: ").append(e).append('\n');
      }
    }
    BComponent users = (BComponent)BOrd.make(ord).get(HxJobs.tree());
    r.append("users:");
    for (Object u : users.getChildren(BUser.class)) r.append(" ").append(((BUser)u).getName());
    return r.toString();
  }

  /**
   * The rich text editor of a text, and its spell check event on "Teh boiler is hott" against a
   * word list made here.
   */
  public static String richText() throws Exception
  {
    HxJobs.tree();
    File words = new File(Nre.stationHome, "words.txt");
    Files.write(words.toPath(), "the\nboiler\nis\nhot\nhat\n".getBytes("UTF-8"));
    System.setProperty("bajaui.spell.words", words.getAbsolutePath());
    String page = serve(view("hx:RichTextEditor"), "station:|slot:/plant/boiler/label", "GET", null, null, null);
    Map<String, String> form = new LinkedHashMap<String, String>();
    form.put("hx.event", "BRichTextEditor-SpellCheck");
    form.put("hx.path", "");
    form.put("content.plain", "Teh boiler is hott");
    String check = serve(view("hx:RichTextEditor"), "station:|slot:/plant/boiler/label", "POST", form, null, null);
    return page + "\n---\n" + check;
  }
}
