package galroria;

/*
 * JsonParse Class : Simple JSON document parser
 *  Supports all layers of nested levels
 */

enum NodeType{
  jnone,
  jstring,
  jobj,
  jarray,
  jnumber
};
