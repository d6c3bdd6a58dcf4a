package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.TreeSet;

public class SoapSchemaUtil
{

private static final String[] boPackagePrefixes = 
		{
			"welroren.secpki.bo."
			,"welroren.bo."
			,"welroren.pintan.bo."
	        ,"welroren.user.bo."
	        ,"welroren.log.bo."
	        ,"welroren.secmessage.bo."
			,"welroren.trustcenter.bo."
			,"welroren.mobile.bo."
		};
/**
 * Builds a SOAP 1.1 fault envelope. The fault code is written as a decimal integer, e.g. 404
 * becomes "404". A detail element is emitted only when faultDetail is not null.
 */
public static byte[] buildFaultEnvelope(int faultCode, String faultString, XmlElement faultDetail) throws UnsupportedEncodingException, SoapFaultException
{
	// <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
	//   <soapenv:Body>
    //     <soapenv:Fault>
    //       <faultcode>1</faultcode>
    //       <faultstring>error 1</faultstring>
    //       <detail>
	//         <e:MyFaultDetails xmlns:e="http://www.example.org/faults">
	//           <message>Error message text 1</message>
    //           <errorcode>404</errorcode>
    //         </e:MyFaultDetails>
	//       </detail>
    //     </soapenv:Fault>
	//   </soapenv:Body>
    // </soapenv:Envelope>

    XmlElement envelope = new XmlElement("soapenv", "Envelope");
    envelope.setNamespaceDeclaration("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
    envelope.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance"); 
    envelope.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

    XmlElement body = new XmlElement("soapenv", "Body");
    envelope.addChild(body);

    XmlElement fault = new XmlElement("soapenv", "Fault");
    body.addChild(fault);

    XmlElement faultCodeElem = new XmlElement(null, "faultcode");
    faultCodeElem.addText(new XmlText(Integer.toString(faultCode, 10)));
    fault.addChild(faultCodeElem);

    XmlElement faultStringElem = new XmlElement(null, "faultstring");
    faultStringElem.addText(new XmlText(faultString, true));
    fault.addChild(faultStringElem);

	if (null != faultDetail)
	{
	    XmlElement detailElem = new XmlElement(null, "detail");
	    detailElem.addChild(faultDetail);
	    fault.addChild(detailElem);
	}
	
	// Serialization failures are logged and rethrown as SoapFaultException, so callers handle a
	// single exception type.
	try
	{
		return envelope.serializeToBytes();
	}
	catch (ParseException e)
	{
		Log.logException(e);
		throw new SoapFaultException("Could not encode fault SOAP envelope: " + e);
	}
}



/**
 * Maps a Java type to an xsd:element. Arrays and beans may also add complexType entries to
 * definitions. definedTypes records each type as it is added and must be shared across calls so
 * that each type name is defined once. Throws for Vector, and for java.* or undotted types not
 * listed below.
 */
public static XmlElement toSchemaElement(Class type, String name, XmlElement definitions, TreeSet<String> definedTypes) throws SoapFaultException
{
	// Build a SOAP schema element representing the given type/name.
	XmlElement elem;
	String clsName = type.getName();
	if (clsName.startsWith("["))
	{
		// Array: determine element class.
		if (clsName.equals("[B"))
		{
			// byte[] is different.
			elem = new XmlElement("xsd", "element");
			elem.setAttribute("name", name);
			elem.setAttribute("minOccurs", "0");
			elem.setAttribute("maxOccurs", "1");
			elem.setAttribute("type", "xsd:base64Binary");
		}
		else
		{
			Class elemClass;
			if (clsName.equals("[I"))
			{
				elemClass = int.class;
			}
			else if (clsName.equals("[Z"))
			{
				elemClass = boolean.class;
			}
			else if (clsName.equals("[F"))
			{
				elemClass = float.class;
			}
			else if (clsName.equals("[D"))
			{
				elemClass = double.class;
			}
			else if (clsName.equals("[C"))
			{
				elemClass = char.class;
			}
			else if (clsName.equals("[J"))
			{
				elemClass = long.class;
			}
			else if (clsName.equals("[S"))
			{
				elemClass = short.class;
			}
			else
			{
				// clsName is like "[L" + elemClsName + ";".
				String elemClsName;
				// For a nested array, stripping one bracket leaves a loadable array name, e.g.
				// "[[I" becomes "[I".
				if (clsName.startsWith("[["))
				{
					// elemClsName is an array class name (like "[I" or "[Ljava.lang.Object;").
					elemClsName = clsName.substring(1);
				}
				else
				{
					// Strips "[L" and ";", e.g. "[Ljava.lang.String;" becomes "java.lang.String".
					// Primitive element arrays are resolved above because Class.forName cannot
					// load a primitive name.
					elemClsName = clsName.substring(2, clsName.length() - 1);
				}
				try
				{
					elemClass = Class.forName(elemClsName);
				}
				catch (Exception e)
				{
					throw new SoapFaultException("Array class " + elemClsName + " not found for WSDL: " + e);
				}
			}
			elem = arrayToSchema(elemClass, name, definitions, definedTypes);
		}
	}
	else
	{
		// Not an array.
		if (clsName.equals("java.util.Vector"))
		{
			// A Vector cannot be supported in general, because the type of the elements cannot be recognized.
			throw new SoapFaultException("Vector not supported in SOAP request, because the type of the elements is unknown. Use an array instead.");
		}
		else if (clsName.startsWith("java.") || clsName.indexOf(".") < 0)
		{
			elem = new XmlElement("xsd", "element");
			elem.setAttribute("name", name);
			elem.setAttribute("minOccurs", "0");
			elem.setAttribute("maxOccurs", "1");
			String xsdType;
			if (clsName.equals("java.lang.Boolean") || clsName.equals("boolean"))
			{
				xsdType = "xsd:boolean";
			}
			else if (clsName.equals("java.lang.Byte") || clsName.equals("byte"))
			{
				xsdType = "xsd:byte";
			}
			else if (clsName.equals("java.lang.Character") || clsName.equals("char"))
			{
				// XML Schema has no character type, so char maps to xsd:string.
				xsdType = "xsd:string";
			}
			else if (clsName.equals("java.lang.Double") || clsName.equals("double"))
			{
				xsdType = "xsd:double";
			}
			else if (clsName.equals("java.lang.Float") || clsName.equals("float"))
			{
				xsdType = "xsd:float";
			}
			else if (clsName.equals("java.lang.Integer") || clsName.equals("int"))
			{
				xsdType = "xsd:int";
			}
			else if (clsName.equals("java.lang.Long") || clsName.equals("long"))
			{
				xsdType = "xsd:long";
			}
			else if (clsName.equals("java.lang.Short") || clsName.equals("short"))
			{
				xsdType = "xsd:short";
			}
			else if (clsName.equals("java.lang.String"))
			{
				xsdType = "xsd:string";
			}
			else if (clsName.equals("java.math.BigInteger"))
			{
				xsdType = "xsd:integer";
			}
			else if (clsName.equals("java.math.BigDecimal"))
			{
				xsdType = "xsd:decimal";
			}
			else if (clsName.equals("java.util.Date"))
			{
				xsdType = "xsd:dateTime";
			}
			else
			{
				throw new SoapFaultException("Class " + clsName + "  ::" + name + ":: cannot be represented in WSDL.");
			}
			elem.setAttribute("type", xsdType);
		}
		else
		{
			// Bean.
			elem = beanToSchema(type, name, definitions, definedTypes);
		}
	}

	return elem;
}

/**
 * Emits a complexType "ArrayOf"+name whose sequence holds unbounded, nillable name+"Elem" entries,
 * and returns an element that refers to it. E.g. name "Label" gives ArrayOfLabel containing
 * LabelElem, referenced as tns:ArrayOfLabel.
 */
private static XmlElement arrayToSchema(Class elemType, String name, XmlElement definitions, TreeSet<String> definedTypes) throws SoapFaultException
{
	// Example:
	// 	<xsd:complexType name="ArrayOfString">
	// 		<xsd:sequence>
	// 			<xsd:element name="StringElem" minOccurs="0" maxOccurs="unbounded" nillable="true" type="xsd:string"/>
	//		</xsd:sequence>
	// 	</xsd:complexType>
	// Determine element type and type name. An inner array is named after its items, e.g.
	// ArrayOfCellsElem inside ArrayOfCells, so that it does not take the outer array's name.
	XmlElement typeElem = toSchemaElement(elemType, elemType.isArray() ? name + "Elem" : name, definitions, definedTypes);
	String typeName;
	// A complex element type is registered under name and referenced as tns:name. A simple element
	// already names its xsd type, so nothing is registered for it.
	if (!typeElem.getName().equals("element"))
	{
		addSchemaType(definitions, typeElem, definedTypes);
		typeName = "tns:" + name;
	}
	else
	{
		typeName = typeElem.getAttribute("type");
	}
	// Add complex array type.
	XmlElement arrayTypeElem = new XmlElement("xsd", "complexType");
	arrayTypeElem.setAttribute("name", "ArrayOf" + name);
	addSchemaType(definitions, arrayTypeElem, definedTypes);
	// Add contained sequence element.
	XmlElement sequenceElem = new XmlElement("xsd", "sequence");
	arrayTypeElem.addChild(sequenceElem);
	// Add contained array element type.
	XmlElement arrayElemTypeElem = new XmlElement("xsd", "element");
	arrayElemTypeElem.setAttribute("name", name + "Elem");
	arrayElemTypeElem.setAttribute("minOccurs", "0");
	arrayElemTypeElem.setAttribute("maxOccurs", "unbounded");
	arrayElemTypeElem.setAttribute("nillable", "true");
	arrayElemTypeElem.setAttribute("type", typeName);
	sequenceElem.addChild(arrayElemTypeElem);
	// Build array element.
	XmlElement elem =  new XmlElement("xsd", "element");
	elem.setAttribute("name", name);
	elem.setAttribute("minOccurs", "0");
	elem.setAttribute("maxOccurs", "1");
	elem.setAttribute("type", "tns:ArrayOf" + name);
	
	return elem;
}

/**
 * Builds an xsd:all complexType from the public no-argument getters. Because xsd:all ignores
 * order, the unspecified order of getMethods does not matter. Property names drop the prefix, e.g.
 * getLabel gives "Label" and isActive gives "Active".
 */
private static XmlElement beanToSchema(Class clazz, String name, XmlElement definitions, TreeSet<String> definedTypes) throws SoapFaultException
{
	// Bean class.
	// <xsd:complexType name="entry">
	//   <xsd:all>
	//     <xsd:element name="Label" minOccurs="0" maxOccurs="1" type="xsd:string"/>
	//   </xsd:all>
	// </xsd:complexType>
	XmlElement complexTypeElem = new XmlElement("xsd", "complexType");
	complexTypeElem.setAttribute("name", name);
	// The name is held while the properties are built, so a property that refers back to a type
	// still being built, or to one already defined, gets this unfilled element, which
	// addSchemaType leaves out.
	if (!definedTypes.add(name))
	{
		return complexTypeElem;
	}
	XmlElement allElem = new XmlElement("xsd", "all");
	complexTypeElem.addChild(allElem);

	// Add all readable bean properties.
	String[] allowedGetterNames = XmlBinder.getAllowedGetterNames(clazz);
	Method[] methods = clazz.getMethods();
	for (int m = 0; m < methods.length; m++)
	{
		String mthName = methods[m].getName();
		// getLen stays 0 for names that are not getters, which skips them.
		int getLen = 0;  
		if (mthName.startsWith("get"))
		{
			getLen = 3;
		}
		else if (mthName.startsWith("is"))
		{
			getLen = 2;
		}
		if (getLen > 0)
		{
			// Getter method.
			if (XmlBinder.isAllowedGetter(mthName, allowedGetterNames))
			{
				// Name is allowed.
				if (0 == methods[m].getParameterCount())
				{
					// Building a SOAP schema property value from the access method name and return type.
					XmlElement propElem = toSchemaElement(methods[m].getReturnType(), mthName.substring(getLen), definitions, definedTypes);
					// Complex property types go into the top-level definitions under the property
					// name. The property then refers to them as tns:<name>.
					if (!propElem.getName().equals("element"))
					{
						addSchemaType(definitions, propElem, definedTypes);
						// Add a reference to the schema element.
						propElem = new XmlElement("xsd", "element");
						propElem.setAttribute("name", mthName.substring(getLen));
						propElem.setAttribute("minOccurs", "0");
						propElem.setAttribute("maxOccurs", "1");
						propElem.setAttribute("type", "tns:" + mthName.substring(getLen));
						allElem.addChild(propElem);
					}
					else
					{
						// Add directly to this type.
						allElem.addChild(propElem);
					}
				}
			}
		}
	}

	definedTypes.remove(name);
	return complexTypeElem;
}

/**
 * Type names are the only key. A type whose name is already in definedTypes is not added again, so
 * the first definition of a name wins. A type without a name is rejected.
 */
public static void addSchemaType(XmlElement definitions, XmlElement typeElem, TreeSet<String> definedTypes) throws SoapFaultException
{
	String typeId = typeElem.getAttribute("name");
	if (null != typeId)
	{
		if (!definedTypes.contains(typeId))
		{
			definedTypes.add(typeId);
			// Add the new type.
			definitions.addChild(typeElem);
		}
	}
	else
	{
		throw new SoapFaultException("No type name given.");
	}
}

}
