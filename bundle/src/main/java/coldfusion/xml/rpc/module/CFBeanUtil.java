package coldfusion.xml.rpc.module;

import javax.xml.XMLConstants;

import org.apache.axiom.om.OMComment;
import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMProcessingInstruction;
import org.apache.axiom.om.OMText;
import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Converts W3C DOM documents into Axiom OM trees.
 */
public class CFBeanUtil
{

    /**
     * Converts a DOM document to an OM element.
     * @param fac factory used to create the OM nodes
     * @param document document to convert
     * @return the OM root element, or null if document is null
     */    
    public static OMElement convertDOMtoOM(OMFactory fac, Object document){
        
        if (document == null)
        {
            return null;
        }else if (document instanceof OMDocument){
            // An OM document needs no conversion, so its root element is returned as is.
            return ((OMDocument)document).getOMDocumentElement();
        }
                
        // Any other non-null value must be a DOM Document that supports traversal, or this cast
        // fails.
        DocumentTraversal traversal = (DocumentTraversal)document;
        // The walker starts at the root element, so comments or processing instructions outside it
        // are not converted. Entity references are expanded.
        TreeWalker walker = traversal.createTreeWalker(((Document)document).getDocumentElement(), NodeFilter.SHOW_ALL, null, true);
        
        // The root is converted with no parent, so the walk never moves to its siblings.
        return (OMElement) traverseDOMDocument(fac, walker, null);
    }
    

    /**
     * This method recursively traverses the DOM tree using the walker object.
     * @param fac factory used to create the OM nodes
     * @param walker walker positioned on the node to convert
     * @param parent OM container the converted node is added to
     * @return the created OM element, or null for non-element nodes
     */
    private static OMNode traverseDOMDocument(OMFactory fac, TreeWalker walker, OMContainer parent)
    {
         OMNode curr = null;
        
        Node node = walker.getCurrentNode();
       
        // Each child is reached by recursing from its parent, so stack depth grows with nesting
        // only.
        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE:
                /*
                 * Creating an OMElement...
                 */
                OMNamespace eleNS = null;
                if(node.getNamespaceURI() != null)
                    eleNS = fac.createOMNamespace(node.getNamespaceURI(), node.getPrefix());
                
                curr = fac.createOMElement(node.getLocalName() != null ? node.getLocalName() : node.getNodeName(), eleNS);
                curr = processDOMAttributes(fac, (OMElement)curr, node.getAttributes());
                if(parent != null)
                    parent.addChild(curr);
                
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                {
                    walker.setCurrentNode(child);
                    traverseDOMDocument(fac, walker, (OMContainer) curr);
                }
                break;
    
            case Node.TEXT_NODE:
                /*
                 * Creating and filling OMText...
                 */
                OMText text = fac.createOMText(node.getNodeValue());
                // Non-element nodes always have a parent here, because the walk starts at an
                // element and only that element is visited with a null parent.
                parent.addChild(text);
                break;
                
            case Node.PROCESSING_INSTRUCTION_NODE:
                /*
                 * Creating and filling in processing instruction 
                 */
                ProcessingInstruction domPI = (ProcessingInstruction)node;
                OMProcessingInstruction PI = fac.createOMProcessingInstruction(parent, domPI.getTarget(), domPI.getData());
                parent.addChild(PI);
                break;
    
            case Node.COMMENT_NODE:
                /*
                 * Creating and filling in the comment
                 */
                OMComment comment = fac.createOMComment(parent, ((Comment)node).getNodeValue());
                parent.addChild(comment);
                break;
    
    
            // Every other node type is dropped, including CDATA sections, which have a node type
            // of their own.
            default:
                /*
                 * Other node types are skipped.
                 */
        }
    
        // Returns null for non-element nodes. Callers rely on the result only for the root, since
        // each child is already attached to its parent.
        return curr;        
    }
    
    /**
     * Processes DOM Node attributes
     *
     * @param fac factory used to create the attribute namespaces
     * @param curr element the attributes are added to
     * @param attMap DOM attributes to copy
     * @return the element passed in
     */
    private static OMElement processDOMAttributes(OMFactory fac, OMElement curr, NamedNodeMap attMap)
    {
        // A null or empty attribute map leaves the element unchanged.
        if(attMap != null)
        {
            if(attMap.getLength() > 0)
            {
                for (int i = 0; i < attMap.getLength(); i++)
                {
                    Attr att = (Attr) attMap.item(i);
                    // A namespace declaration is declared on the element, not copied as an attribute.
                    if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(att.getNamespaceURI()))
                    {
                        if (att.getPrefix() == null)
                            curr.declareDefaultNamespace(att.getNodeValue());
                        else
                            curr.declareNamespace(att.getNodeValue(), att.getLocalName());
                        continue;
                    }
                    OMNamespace attrNS = null;
                    if(att.getNamespaceURI() != null)
                    {
                        attrNS = fac.createOMNamespace(att.getNamespaceURI(), att.getPrefix());
                    }
                    curr.addAttribute(att.getLocalName() != null ? att.getLocalName() : att.getNodeName(), att.getNodeValue(), attrNS);
                }
            }
        }   
        return curr;
    }
}
