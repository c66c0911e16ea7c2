// The script of every hx page: posts the page's form back for events, polls and
// dialogs, and runs the script the server answers with.
var hx = {
  dynamic: true,
  polled: {},
  timer: null,

  form: function() { return document.forms[0]; },

  input: function(name) {
    var f = hx.form(), e = f.elements[name];
    if (!e) {
      e = document.createElement("input");
      e.type = "hidden"; e.name = name; e.id = name;
      f.appendChild(e);
    }
    return e;
  },

  setFormValue: function(name, value) { hx.input(name).value = value; },

  setValue: function(id, value) {
    var e = document.getElementById(id);
    if (e) e.value = value;
  },

  // the form's fields and the extra values, encoded as a form post
  encode: function(extra) {
    var f = hx.form(), parts = [];
    for (var i = 0; i < f.elements.length; i++) {
      var e = f.elements[i];
      if (!e.name || e.disabled) continue;
      if ((e.type == "checkbox" || e.type == "radio") && !e.checked) continue;
      parts.push(encodeURIComponent(e.name) + "=" + encodeURIComponent(e.value));
    }
    for (var k in extra) parts.push(encodeURIComponent(k) + "=" + encodeURIComponent(extra[k]));
    return parts.join("&");
  },

  post: function(extra) {
    var x = new XMLHttpRequest();
    x.open("POST", window.location.href, true);
    x.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
    x.onreadystatechange = function() {
      if (x.readyState == 4 && x.status == 200 && x.responseText) eval(x.responseText);
    };
    x.send(hx.encode(extra));
  },

  fireEvent: function(path, id, event) {
    hx.post({ "hx.event": id, "hx.path": path });
    return false;
  },

  poll: function() { hx.post({ "hx.update": "true" }); },

  addFormElementToPoll: function(name) {
    hx.input(name);
    hx.polled[name] = true;
    if (!hx.timer) hx.timer = setInterval(function() { if (hx.dynamic) hx.poll(); }, hx.pollFreq || 2000);
  },

  // the mouse event the next fireEvent posts (read by the server's MouseEventCommand)
  setMouseEvent: function(event) {
    event = event || window.event;
    var t = event.currentTarget || event.srcElement, r = t.getBoundingClientRect();
    hx.setFormValue("button", event.button == 2 ? "right" : "left");
    hx.setFormValue("x", event.clientX - r.left);
    hx.setFormValue("y", event.clientY - r.top);
    hx.setFormValue("shiftModifier", event.shiftKey ? "true" : "false");
    hx.setFormValue("altModifier", event.altKey ? "true" : "false");
    hx.setFormValue("ctrlModifier", event.ctrlKey ? "true" : "false");
    hx.setFormValue("metaModifier", event.metaKey ? "true" : "false");
  },

  stopEventPropagation: function(event) {
    event = event || window.event;
    if (event && event.stopPropagation) event.stopPropagation();
    return false;
  },

  overlay: function(id, body) {
    var d = document.getElementById(id);
    if (!d) { d = document.createElement("div"); d.id = id; hx.form().appendChild(d); }
    d.className = id;
    d.innerHTML = body;
    return d;
  },

  remove: function(id) {
    var d = document.getElementById(id);
    if (d) d.parentNode.removeChild(d);
  },

  showDialog: function(body) { hx.overlay("hx-dialog-box", body); },

  closeDialog: function(path, id, name) {
    if (id) {
      var extra = { "hx.event": id, "hx.path": path };
      if (name) extra["hx.dialog"] = name;
      var data = hx.encode(extra);
      hx.remove("hx-dialog-box");
      var x = new XMLHttpRequest();
      x.open("POST", window.location.href, true);
      x.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
      x.onreadystatechange = function() {
        if (x.readyState == 4 && x.status == 200 && x.responseText) eval(x.responseText);
      };
      x.send(data);
    }
    else hx.remove("hx-dialog-box");
  },

  doShowMenu: function(body) { hx.overlay("hx-menu", body); },

  closeMenu: function() { hx.remove("hx-menu"); },

  // an action of a component invoked through the action view: "" when done, else the
  // address of the view that asks for its argument
  invokeAction: function(ord, arg) {
    hx.closeMenu();
    var x = new XMLHttpRequest();
    x.open("POST", "/ord?" + encodeURI(ord.replace(/\|slot:[^|]*$/, "") + "|view:hx:HxActionView"), true);
    x.setRequestHeader("Content-Type", "text/plain");
    x.setRequestHeader("X-Hx-Request", "action");
    x.onreadystatechange = function() {
      if (x.readyState != 4 || x.status != 200) return;
      if (x.responseText) {
        var f = document.createElement("iframe");
        f.id = "hxActionIframe"; f.src = x.responseText;
        document.body.appendChild(f);
      }
      else hx.poll();
    };
    x.send(ord + "\n" + (arg == null ? "null" : arg));
  },

  addTouchScroll: function(id) {
    var e = document.getElementById(id);
    if (e) e.style.overflow = "auto";
  },

  clearCanvas: function(g, w, h, id) { g.clearRect(0, 0, w, h); },

  // text on a canvas whose context draws none of its own
  drawString: function(id, text, color, font, x, y) {
    var g = document.getElementById(id).getContext("2d");
    g.fillStyle = color; g.font = font; g.textBaseline = "top";
    if (g.fillText) g.fillText(text, x, y);
  },

  fixHxPathBar: function() {}
};
