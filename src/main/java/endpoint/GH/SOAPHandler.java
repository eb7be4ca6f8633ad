/*
 * Serves one SOAP addition operation through Jetty. Any request with a wsdl query parameter gets
 * the service description with the configured base substituted, and any with xsd gets the schema.
 * Otherwise only a POST to /addNumbers is parsed as a SOAP envelope: arg0 and arg1 are read from
 * its addition element and the sum is returned in an additionResponse. Failures while reading or
 * adding become a SOAP fault. Failures outside that, such as an unparsable envelope, become an
 * HTML error page with a stack trace, and every path marks the Jetty request as handled.
 */
package endpoint.GH;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOAPHandler extends AbstractHandler {

	/**
	 * Receives one line for each successful addition and one for each request that fails outside
	 * the SOAP fault path.
	 */
	private final Reporting reporting;
	/**
	 * Prefix put in place of __BASEURL__ in the WSDL; the template appends /addNumbers directly,
	 * so a base that ends in a slash yields a double slash.
	 */
	private final String base;
	
	SOAPHandler(Reporting reporting, String base) {
		this.reporting = reporting;
		this.base = base;
	}
	
	/**
	 * Schema served verbatim for ?xsd and imported by the WSDL: the request holds two int elements
	 * arg0 and arg1, the response holds an int named return, and the fault detail holds an
	 * optional string message.
	 */
	private static final String XSD = "<xs:schema xmlns:tns=\"http://GH.endpoint/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" version=\"1.0\" targetNamespace=\"http://GH.endpoint/\">\r\n"
			+ "<xs:element name=\"AdditionException\" type=\"tns:AdditionException\"/>\r\n"
			+ "<xs:element name=\"addition\" type=\"tns:addition\"/>\r\n"
			+ "<xs:element name=\"additionResponse\" type=\"tns:additionResponse\"/>\r\n"
			+ "<xs:complexType name=\"addition\">\r\n" + "<xs:sequence>\r\n"
			+ "<xs:element name=\"arg0\" type=\"xs:int\"/>\r\n" + "<xs:element name=\"arg1\" type=\"xs:int\"/>\r\n"
			+ "</xs:sequence>\r\n" + "</xs:complexType>\r\n" + "<xs:complexType name=\"additionResponse\">\r\n"
			+ "<xs:sequence>\r\n" + "<xs:element name=\"return\" type=\"xs:int\"/>\r\n" + "</xs:sequence>\r\n"
			+ "</xs:complexType>\r\n" + "<xs:complexType name=\"AdditionException\">\r\n" + "<xs:sequence>\r\n"
			+ "<xs:element name=\"message\" type=\"xs:string\" minOccurs=\"0\"/>\r\n" + "</xs:sequence>\r\n"
			+ "</xs:complexType>\r\n" + "</xs:schema>";
			
	// __BASEURL__ is replaced with the configured base address when served
	private static final String WSDL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + "<definitions" + 
			" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"" + 
			" xmlns:wsp=\"http://www.w3.org/ns/ws-policy\"" + 
			" xmlns:wsp1_2=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"" + 
			" xmlns:wsam=\"http://www.w3.org/2007/05/addressing/metadata\"" + 
			" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"" + 
			" xmlns:tns=\"http://GH.endpoint/\"" + 
			" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" + 
			" xmlns=\"http://schemas.xmlsoap.org/wsdl/\"" + 
			" targetNamespace=\"http://GH.endpoint/\"" + 
			" name=\"AddNumbersService\">\r\n" + 
			"<types>\r\n" + 
			"<xsd:schema>\r\n" + 
			"<xsd:import namespace=\"http://GH.endpoint/\" schemaLocation=\"__BASEURL__/addNumbers?xsd\"/>\r\n" + 
			"</xsd:schema>\r\n" + 
			"</types>\r\n" + 
			"<message name=\"addition\">\r\n" + 
			"<part name=\"parameters\" element=\"tns:addition\"/>\r\n" + 
			"</message>\r\n" + 
			"<message name=\"additionResponse\">\r\n" + 
			"<part name=\"parameters\" element=\"tns:additionResponse\"/>\r\n" + 
			"</message>\r\n" + 
			"<message name=\"AdditionException\">\r\n" + 
			"<part name=\"fault\" element=\"tns:AdditionException\"/>\r\n" + 
			"</message>\r\n" + 
			"<portType name=\"AddNumbers\">\r\n" + 
			"<operation name=\"addition\">\r\n" + 
			"<input wsam:Action=\"Add\" message=\"tns:addition\"/>\r\n" + 
			"<output wsam:Action=\"http://GH.endpoint/AddNumbers/additionResponse\" message=\"tns:additionResponse\"/>\r\n" + 
			"<fault message=\"tns:AdditionException\" name=\"AdditionException\"" + 
			" wsam:Action=\"http://GH.endpoint/AddNumbers/addition/Fault/AdditionException\"/>\r\n" + 
			"</operation>\r\n" + 
			"</portType>\r\n" + 
			"<binding name=\"AddNumbersPortBinding\" type=\"tns:AddNumbers\">\r\n" + 
			"<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\" style=\"document\"/>\r\n" + 
			"<operation name=\"addition\">\r\n" + 
			"<soap:operation soapAction=\"Add\"/>\r\n" + 
			"<input>\r\n" + 
			"<soap:body use=\"literal\"/>\r\n" + 
			"</input>\r\n" + 
			"<output>\r\n" + 
			"<soap:body use=\"literal\"/>\r\n" + 
			"</output>\r\n" + 
			"<fault name=\"AdditionException\">\r\n" + 
			"<soap:fault name=\"AdditionException\" use=\"literal\"/>\r\n" + 
			"</fault>\r\n" + 
			"</operation>\r\n" + 
			"</binding>\r\n" + 
			"<service name=\"AddNumbersService\">\r\n" + 
			"<port name=\"AddNumbersPort\" binding=\"tns:AddNumbersPortBinding\">\r\n" + 
			"<soap:address location=\"__BASEURL__/addNumbers\"/>\r\n" + 
			"</port>\r\n" + 
			"</service>\r\n" + 
			"</definitions>";
	
    public void handle(String target,Request baseRequest,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    	try {
	    	// Both query checks run before the target check, so ?wsdl or ?xsd answers on any path
	    	// this handler receives; only the parameter's presence counts, and a bare ?wsdl yields
	    	// an empty, non-null value.
	    	if (request.getParameter("wsdl") != null) {
	    		response.setContentType("text/xml;charset=utf-8");
				response.setStatus(HttpServletResponse.SC_OK);
				response.getWriter().println(WSDL.replace("__BASEURL__", base));
				return;
	    	}
	    	if (request.getParameter("xsd") != null) {
	    		response.setContentType("text/xml;charset=utf-8");
				response.setStatus(HttpServletResponse.SC_OK);
				response.getWriter().println(XSD);
				return;
	    	}
	    	// Any other path gets a 404 with an empty body.
	    	if ("/addNumbers".equals(target) == false) 
	    	{
	    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	            return;
	    	}
	    	
	    	if ("POST".equals(request.getMethod()) == false) {
	    		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	            return;
	    	}
            
		    // The default factory speaks SOAP 1.1 and reads the envelope straight from the request
		    // body; a parse error here skips the fault path and reaches the outer catch.
		    final MessageFactory factory = MessageFactory.newInstance();
		    SOAPMessage message = factory.createMessage(null, request.getInputStream());
	        SOAPBody body = message.getSOAPBody();
            // Merges adjacent text nodes so that getFirstChild below returns the whole number
            // text.
            body.normalize();

            // Created before the inner try so that the success path and the fault path both build
            // on the same message.
            SOAPMessage soapResponse = factory.createMessage();
            
	        try {
	        	
		        // Finds the first addition child by local name, ignoring namespaces, then its arg0
		        // child; a missing element gives null and a NullPointerException, and non-numeric
		        // or out-of-range text gives a NumberFormatException, both ending as a SOAP fault.
		        int arg0 = Integer.parseInt(getChildOfLocalName(getChildOfLocalName(body, "addition"), "arg0").getFirstChild().getNodeValue());
		        int arg1 = Integer.parseInt(getChildOfLocalName(getChildOfLocalName(body, "addition"), "arg1").getFirstChild().getNodeValue());
			
		        // Qualified with the service namespace under prefix ns2, matching the element the
		        // schema declares.
		        QName bodyName = new QName("http://GH.endpoint/", "additionResponse", "ns2");
		        // Drops the empty header so the reply envelope holds only the body.
		        soapResponse.getSOAPHeader().detachNode();
		        SOAPBodyElement bodyElement = soapResponse.getSOAPBody().addBodyElement(bodyName);
		        // Unqualified, because the schema has no elementFormDefault and so its local
		        // elements carry no namespace.
		        QName name = new QName("return");
		        SOAPElement result = bodyElement.addChildElement(name);
		        // Plain int addition: arg0 2 and arg1 3 give 5, while 2147483647 plus 1 wraps to
		        // -2147483648.
		        reporting.info("Added " + arg0 + " and " + arg1 + " to give " + String.valueOf(arg0+arg1));
		        result.addTextNode(String.valueOf(arg0+arg1));
	        
	        	response.setStatus(HttpServletResponse.SC_OK);
	            response.setContentType("text/xml;charset=utf-8");
			
		        // The message is serialised into a buffer first so the text can go out through the
		        // response writer.
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        
		        soapResponse.writeTo(out);
	            String answer = out.toString("UTF-8");

	            response.getWriter().println(answer);
	            
	        }
	        catch (Exception e) {
	        	// Both the fault string and the AdditionException detail carry the exception
	        	// message; String.valueOf turns a null message, as from a NullPointerException,
	        	// into "null". The status stays 200.
	        	SOAPFault fault = soapResponse.getSOAPBody().addFault();
		        fault.setFaultString(String.valueOf(e.getMessage()));
		        fault.addDetail().addDetailEntry(new QName("http://GH.endpoint/", "AdditionException", "ns2"))
		        .addChildElement("message").addTextNode(String.valueOf(e.getMessage()));
		        
	        	response.setStatus(HttpServletResponse.SC_OK);
	            response.setContentType("text/xml;charset=utf-8");
		        
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        soapResponse.writeTo(out);
	            String answer = out.toString("UTF-8");

	            response.getWriter().println(answer);
	        }
	    	        
	    } catch (Exception e) {
	    	// Reached when the envelope cannot be read or building a fault fails; the status is
	    	// still 200, and the stack trace is written into the page body.
	    	response.setContentType("text/html;charset=utf-8");
			response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().println("<h1>Error</h1>");
            e.printStackTrace(response.getWriter());
            reporting.info("Error processing request: " + e.getMessage());
	    } finally {
	        // Runs after every branch, including the early returns, so Jetty treats the request as
	        // handled.
	        baseRequest.setHandled(true);
	    }

	}
    
    /**
     * Searches only direct children and returns the first whose local name matches, or null; text
     * nodes have a null local name and never match.
     */
    private static Node getChildOfLocalName(Node parent, String name) {
    	NodeList nodes = parent.getChildNodes();
    	for (int i = 0; i < nodes.getLength(); i++) {
    		if (name.equals(nodes.item(i).getLocalName())) {
    			return nodes.item(i);
    		}
    	}
    	return null;
    }
    
}
