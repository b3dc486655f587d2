/*
 * Byte offsets and lengths of one key and value, plus its kind.
 */
package galroria;

class JsonNode{   
  public int  kpos = 0;
  public int  klen = 0;
  public int  vpos = 0;
  public int  vlen = 0;  
  public NodeType vtype = NodeType.jstring;
}
