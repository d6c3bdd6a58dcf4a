package welroren.secsignerext;

/**
 * A SOAP operation: its name, its parameters and the class of its result.
 */
public class OperationDef {
  private String name;
  private NamedType[] parameters;
  private Class resultClass;

  public OperationDef(String name, NamedType[] parameters, Class resultClass) {
    this.name = name;
    this.parameters = parameters;
    this.resultClass = resultClass;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the name with its first letter upper-cased, e.g. Sign for sign
   */
  public String getTypeName() {
    return Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }

  public NamedType[] getParameters() {
    return parameters;
  }

  public Class getResultClass() {
    return resultClass;
  }
}
