package javax.baja.sync;

import javax.baja.io.ValueDocDecoder;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Topic;

/**
 * Sync operation that fires a topic of a component with an
 * optional event value.
 */
public class FireTopicOp extends SyncOp
{
  public int getId() { return 116; }

  public String getSlotName() { return name; }

  public BValue getEvent() { return event; }

  void commit(SyncBuffer buffer, BComponentSpace source, Context cx)
    throws Exception
  {
    Topic topic = component.getTopic(name);
    // A topic missing on this component fails the commit instead of being skipped.
    if (topic == null) throw new IllegalStateException("Missing topic " + name);
    component.fire(topic, event, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    // Without an event the element closes at once and no "e" is written, so decode leaves event
    // null.
    if (event == null)
    {
      out.attr("n", name).end().newLine();
      return;
    }
    // "e" tells the decoder an event value follows
    out.attr("n", name);
    // endAttr rather than end, because the event follows as a nested element.
    out.attr("e", "true").endAttr().newLine();
    out.key("b");
    out.encode(event);
    out.end(String.valueOf((char)getId())).newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace source, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, source, in);
    ValueDocDecoder.IElement xml = in.elem();
    name = xml.get("n");
    // Only the presence of "e" is checked, not its value.
    if (xml.get("e", null) != null)
    {
      // the event value is the nested element
      in.next();
      event = in.decode();
    }
  }

  public String toString()
  {
    return new StringBuffer("FireTopic: ").append(componentToString())
          .append('.').append(name).append(" -> ").append(event).toString();
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public FireTopicOp(BComponent component, String name, BValue event)
  {
    super(component);
    this.name = name;
    this.event = event;
  }

  public FireTopicOp() {}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  String name;
  BValue event;
}
