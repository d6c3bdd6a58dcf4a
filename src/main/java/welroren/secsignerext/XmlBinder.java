package welroren.secsignerext;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

/**
 * Turns Java values into XML elements and back, by the names that SoapSchemaUtil writes into the
 * WSDL: a bean property getX or isX is the child X, an array item of name is the child nameElem,
 * and byte[] is base64 text.
 */
public class XmlBinder {

  /**
   * @return the names of the bean's public no-argument get... and is... methods, getClass left out
   */
  public static String[] getAllowedGetterNames(Class type) {
    ArrayList<String> names = new ArrayList<String>();
    for (Method m : type.getMethods()) {
      String name = m.getName();
      if ((name.startsWith("get") || name.startsWith("is")) && m.getParameterCount() == 0 && !name.equals("getClass")) {
        names.add(name);
      }
    }
    return names.toArray(new String[names.size()]);
  }

  public static boolean isAllowedGetter(String name, String[] allowedGetterNames) {
    return Arrays.asList(allowedGetterNames).contains(name);
  }

  /**
   * Build the unprefixed element name that holds value.
   */
  public static XmlElement marshal(Class type, Object value, String name) throws SoapFaultException {
    XmlElement elem = new XmlElement(null, name);
    if (value == null) {
      // A nil array item.
      return elem;
    }
    if (type == byte[].class) {
      elem.addText(new XmlText(Base64.getEncoder().encodeToString((byte[]) value), true));
    } else if (type.isArray()) {
      for (int i = 0; i < Array.getLength(value); i++) {
        elem.addChild(marshal(type.getComponentType(), Array.get(value, i), name + "Elem"));
      }
    } else if (type.isPrimitive() || type.getName().startsWith("java.")) {
      elem.addText(new XmlText(String.valueOf(value), true));
    } else {
      String[] allowed = getAllowedGetterNames(type);
      for (Method m : type.getMethods()) {
        if (!isAllowedGetter(m.getName(), allowed)) {
          continue;
        }
        Object property;
        try {
          property = m.invoke(value);
        } catch (ReflectiveOperationException e) {
          throw new SoapFaultException("Could not read " + m.getName() + " of " + type.getName() + ": " + e);
        }
        if (property != null) {
          elem.addChild(marshal(m.getReturnType(), property, m.getName().substring(m.getName().startsWith("is") ? 2 : 3)));
        }
      }
    }
    return elem;
  }

  /**
   * Build a value of the type from the element; a null element gives null.
   */
  public static Object bind(Class type, XmlElement element) throws Exception {
    if (element == null) {
      return null;
    }
    String text = element.getTextContent();
    if (text == null) {
      text = "";
    }
    if (type == byte[].class) {
      return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    } else if (type.isArray()) {
      XmlElement[] items = element.getChildren(null);
      int count = (items == null) ? 0 : items.length;
      Object array = Array.newInstance(type.getComponentType(), count);
      for (int i = 0; i < count; i++) {
        Array.set(array, i, bind(type.getComponentType(), items[i]));
      }
      return array;
    } else if (type == String.class) {
      return text;
    } else if (type == Boolean.class || type == boolean.class) {
      return Boolean.valueOf(text.trim().equals("true") || text.trim().equals("1"));
    } else if (type == Integer.class || type == int.class) {
      return Integer.valueOf(text.trim());
    } else if (type.isPrimitive() || type.getName().startsWith("java.")) {
      throw new IllegalArgumentException("Cannot bind XML to " + type.getName());
    }
    Object bean = type.getDeclaredConstructor().newInstance();
    for (Method m : type.getMethods()) {
      if (m.getName().startsWith("set") && m.getParameterCount() == 1) {
        XmlElement child = element.getChild(m.getName().substring(3));
        if (child != null) {
          m.invoke(bean, bind(m.getParameterTypes()[0], child));
        }
      }
    }
    return bean;
  }
}
