// The script of px pages: applies the styles, properties and event handlers that the
// server writes for each widget's element (values are entity-encoded, or URL-encoded
// where "decode" is set).
var px = {
  text: document.createElement("textarea"),

  value: function(p) {
    if (p.decode) return decodeURIComponent(p.value);
    px.text.innerHTML = p.value;
    return px.text.value;
  },

  each: function(id, list, f) {
    var e = document.getElementById(id);
    if (!e) return;
    for (var i = 0; i < list.length; i++) f(e, list[i].key, px.value(list[i]));
  },

  setStyle: function(id, list) {
    px.each(id, list, function(e, k, v) { e.style[k] = v; });
  },

  setProperties: function(id, list) {
    px.each(id, list, function(e, k, v) { e[k] = v; });
  },

  setEvents: function(id, list) {
    px.each(id, list, function(e, k, v) { e[k] = new Function("event", v); });
  },

  move: function(id, toId) {
    var e = document.getElementById(id), to = document.getElementById(toId);
    if (e && to && e.parentNode != to) to.appendChild(e);
  },

  blink: function(e, on) {
    if (!e) return;
    if (e.pxBlink) { clearInterval(e.pxBlink); e.pxBlink = null; e.style.visibility = ""; }
    if (on) e.pxBlink = setInterval(function() {
      e.style.visibility = e.style.visibility == "hidden" ? "" : "hidden";
    }, 500);
  },

  // post the size of the window, so that the next update lays the page out for it
  resize: function(name) {
    var scope = name.substring(0, name.lastIndexOf("_lastUpdated"));
    hx.setFormValue(scope + "hxPxWidth", window.innerWidth);
    hx.setFormValue(scope + "hxPxHeight", window.innerHeight);
    hx.setFormValue(name, 0);
    hx.poll();
  },

  fixResize: function() {}
};
