/*
 * Builds a WSDL 1.1 description of a document-literal SOAP service from operations and schema
 * types registered beforehand. getDocument creates a definitions element and fills it in order
 * with types, messages, port type, binding and service. These sections refer to each other by
 * names derived from the service and operation names: service Foo with operation read gives
 * FooSoapPort, FooSoapBinding and readSoapReq. All state lives in three vectors, filled by
 * addOperation and addType and read each time a document is built.
 */
package com.tridium.silk;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.baja.xml.XElem;
import javax.baja.xml.XNs;
import javax.baja.xml.XWriter;

/**
* Wsdl is used to generate a simple WSDL document describing
* an end point of a SOAP client/server.
*/
public class Wsdl
{

  /**
   * Stores each element's qualified name for the message parts. It also records each element's
   * namespace when its prefix is non-empty, so makeDefinitions declares that prefix on the root.
   */
  public void addOperation(String operationName, XElem inputType, XElem outputType)
  {
    Operation op = new Operation();
    op.name = operationName;
    op.input = inputType.qname();
    op.output = outputType.qname();
    operations.addElement(op);

    XNs ns = inputType.ns();
    if (ns != null && !ns.prefix().equals(""))
      namespaces.addElement(ns);
    ns = outputType.ns();
    if (ns != null && !ns.prefix().equals(""))
      namespaces.addElement(outputType.ns());
  }

  /**
   * Skips a type already present by equals, so adding the same schema element twice lists it once.
   */
  public void addType(XElem xsdType)
  {
    if (!types.contains(xsdType))
      types.addElement(xsdType);
  }

  public String getContentType() { return "text/xml"; }

  /**
   * Each call builds a new tree from the current state, so operations added after one call appear
   * in the next document.
   */
  public XElem getDocument()
  {
    // setup document
    XElem def = makeDefinitions();

    // add sections
    doTypes(def);
    doMessages(def);
    doPortType(def);
    doBinding(def);
    doService(def);

    return def;
  }

  public void write(OutputStream out) throws Exception
  {
    XWriter xOut = new XWriter(out);
    xOut.prolog();
    getDocument().write(xOut);
    xOut.flush();
  }

  protected void doBinding(XElem def)
  {
    XElem binding = new XElem(WSDL, "binding");
    binding.addAttr("name", this.serviceName + "SoapBinding");
    binding.addAttr("type", this.serviceName + "SoapPort");

    // A single SOAP binding element marks the whole binding as document style over HTTP transport.
    XElem soapBinding = new XElem(SOAP, "binding");
    soapBinding.addAttr("style", "document");
    soapBinding.addAttr("transport", "http://schemas.xmlsoap.org/soap/http");

    def.addContent(binding);
    binding.addContent(soapBinding);

    Operation[] ops = ops();
    for (int i=0; i<ops.length; ++i)
    {
      XElem op = new XElem(WSDL, "operation");
      op.addAttr("name", ops[i].name);

      XElem soapOp = new XElem(SOAP, "operation");
      // The action is the target namespace joined to the operation name; for example, "urn:svc"
      // and "read" give "urn:svc/read".
      soapOp.addAttr("soapAction", concat(targetNamespace, ops[i].name));
      soapOp.addAttr("style", "document");

      XElem input = new XElem(WSDL, "input");

      XElem output = new XElem(WSDL, "output");

      XElem soapBody = new XElem(SOAP, "body");
      soapBody.addAttr("use", "literal");

      binding.addContent(op);
      op.addContent(soapOp);
      op.addContent(input);
      op.addContent(output);
      input.addContent(soapBody);
      // The output gets its own copy, so the input and output elements do not share one body node.
      output.addContent(soapBody.copy());
    }
  }

  /**
   * Emits a request message and a response message for each operation, named from the operation
   * name plus SoapReq or SoapRes. These are the names that the port type's input and output refer
   * to.
   */
  protected void doMessages(XElem def)
  {
    Operation[] ops = ops();
    for (int i=0; i<ops.length; ++i)
    {
      if (ops[i].input != null)
      {
        XElem msg = new XElem(WSDL, "message");
        msg.addAttr("name", ops[i] + "SoapReq");

        XElem part = new XElem(WSDL, "part");
        part.addAttr("name", "body");
        part.addAttr("element", ops[i].input);

        msg.addContent(part);
        def.addContent(msg);
      }

      if (ops[i].output != null)
      {
        XElem msg = new XElem(WSDL, "message");
        msg.addAttr("name", ops[i] + "SoapRes");

        XElem part = new XElem(WSDL, "part");
        part.addAttr("name", "body");
        part.addAttr("element", ops[i].output);

        msg.addContent(part);
        def.addContent(msg);
      }
    }
  }

  protected void doPortType(XElem def)
  {
    XElem port = new XElem(WSDL, "portType");
    port.addAttr("name", this.serviceName + "SoapPort");

    def.addContent(port);

    Operation[] ops = ops();
    for (int i=0; i<ops.length; ++i)
    {
      XElem op = new XElem(WSDL, "operation");
      op.addAttr("name", ops[i].name);

      XElem input = new XElem(WSDL, "input");
      input.addAttr("message", ops[i].name + "SoapReq");

      XElem output = new XElem(WSDL, "output");
      output.addAttr("message", ops[i].name + "SoapRes");

      port.addContent(op);
      op.addContent(input);
      op.addContent(output);
    }
  }

  /**
   * The single port refers to the binding by name and gives serviceUri as the SOAP address.
   */
  protected void doService(XElem def)
  {
    XElem service = new XElem(WSDL, "service");
    service.addAttr("name", this.serviceName);

    XElem port = new XElem(WSDL, "port");
    port.addAttr("name", this.serviceName + "Port");
    port.addAttr("binding", this.serviceName + "SoapBinding");

    XElem address = new XElem(SOAP, "address");
    address.addAttr("location", this.serviceUri);

    def.addContent(service);
    service.addContent(port);
    port.addContent(address);
  }

  /**
   * When no types are registered, the types section is left out entirely.
   */
  protected void doTypes(XElem def)
  {
    // skip if no types
    if (types.size() == 0) return;

    XElem typesElem = new XElem(WSDL, "types");
    Enumeration e = types.elements();
    while(e.hasMoreElements())
      typesElem.addContent((XElem)e.nextElement());

    def.addContent(typesElem);
  }

  /**
   * The target namespace becomes both the targetNamespace attribute and the default namespace. The
   * fixed wsdl, soap, xsd and tns prefixes are declared before any prefixes recorded from
   * operations.
   */
  protected XElem makeDefinitions()
  {
    XElem def = new XElem(WSDL, "definitions");
    def.addAttr("targetNamespace", targetNamespace);
    def.defineDefaultNs(targetNamespace);
    def.defineNs(WSDL);
    def.defineNs(SOAP);
    def.defineNs(XSD);
    def.defineNs(TNS);

    // dynamic namespaces
    if (namespaces.size() == 0) return def;
    Enumeration e = namespaces.elements();
    while(e.hasMoreElements())
      def.defineNs((XNs)e.nextElement());

    return def;
  }

  public static final XNs SOAP = new XNs("soap",  "http://schemas.xmlsoap.org/wsdl/soap/");

  public static final XNs WSDL = new XNs("wsdl",  "http://schemas.xmlsoap.org/wsdl/");

  public static final XNs XSD  = new XNs("xsd",   "http://www.w3.org/2001/XMLSchema");

  public static final XNs TNS  = new XNs("tns",   "http://obix.org/ns/wsdl/1.0");

  public Wsdl(String serviceName, String targetNamespace, String serviceUri)
  {
    initialize();
    this.serviceName = serviceName;
    this.serviceUri = serviceUri;
    this.targetNamespace = targetNamespace;
  }

  private final String concat(String x, String y)
  {
    if (x == null) return y;
    if (y == null) return x;

    if (x.endsWith("/") || y.startsWith("/"))
      return x + y;
    else
      return x + '/' + y;
  }

  /**
   * Copies the vector into an array, so each section iterates over a snapshot in insertion order.
   */
  private final Operation[] ops()
  {
    Operation[] r = new Operation[operations.size()];
    operations.copyInto(r);
    return r;
  }

  private final void initialize()
  {
    namespaces = new Vector();
    operations = new Vector();
    types      = new Vector();
  }

  protected String serviceName;
  protected String serviceUri;
  protected String targetNamespace;
  protected Vector types;
  protected Vector namespaces;
  protected Vector operations;

  /**
   * Holds one operation's name and the qualified names of its input and output elements. toString
   * returns the name, which doMessages uses when it builds message names.
   */
  private static class Operation
  {

    public String toString()
    {
      return name;
    }

    String name;
    String input;
    String output;
  }

}
