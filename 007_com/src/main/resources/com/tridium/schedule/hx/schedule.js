// The script of the special events and calendar schedulers (com.tridium.schedule.hx).
var scheduleHx = {
  // The rows of the event's fields are named after the kinds of the type list (their ids are
  // the scoped kind names): the row of the kind chosen shows, the others hide, and their fields
  // are disabled so the form posts the fields of the chosen kind alone.
  kinds: ["dateSchedule", "dateRangeSchedule", "weekAndDaySchedule", "customSchedule", "scheduleReference"],

  specialEventsChanged: function(typeName, readonly) {
    var select = document.getElementsByName(typeName)[0];
    if (!select) return;
    var scope = typeName.substring(0, typeName.length - "type".length);
    for (var i = 0; i < scheduleHx.kinds.length; i++) {
      var row = document.getElementById(scope + scheduleHx.kinds[i]);
      if (!row) continue;
      var shown = select.value == String(i);
      row.style.display = shown ? "" : "none";
      var fields = row.getElementsByTagName("select");
      for (var j = 0; j < fields.length; j++) {
        fields[j].disabled = !shown || readonly === true;
        if (shown && fields[j].multiple) scheduleHx.multiSelectChanged(fields[j]);
      }
    }
  },

  // A list of several choices posts them as one value, "a;b;c", named after the list plus
  // "Multiple" (-1 alone when none is chosen).
  multiSelectChanged: function(select) {
    var chosen = [];
    for (var i = 0; i < select.options.length; i++)
      if (select.options[i].selected) chosen.push(select.options[i].value);
    if (chosen.length == 0) chosen.push("-1");
    hx.setFormValue(select.name + "Multiple", chosen.join(";"));
  }
};
