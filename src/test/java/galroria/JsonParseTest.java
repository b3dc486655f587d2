/*
 * Checks JsonParse parsing, lookup by index or case-insensitive key, descent into nested nodes
 * with ParseNode, printJson output, and rejection of malformed input; every test builds its own
 * parser.
 */
package galroria;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class JsonParseTest {
	@Test
	void printJsonQuotesKeysAndPutsCommasBetweenNodesOnly() throws Exception {
		// Output is captured in a buffer, and finally restores System.out even if printJson
		// throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			assertTrue(JsonParse.printJson(JsonParse.Parse("{\"a\":[1,{\"b\":\"x\"}],\"c\":2}"), 0, 2));
		} finally {
			System.setOut(out);
		}
		// Scalar array elements get an empty quoted key, nested objects print bare braces, each
		// level indents two spaces, and only non-last siblings take a comma.
		assertEquals("\"a\":[\n  \"\": 1,\n  {\n    \"b\": \"x\"\n  }\n],\n\"c\": 2\n", buf.toString());
	}

	@Test
	void readsNodesByIndexKeyAndNesting() throws Exception {
		// Quoted commas, braces, brackets and an escaped quote must not split nodes, and the
		// escape stays in the value, backslash included.
		JsonParse js = JsonParse.Parse("{\"s\":\"a,}]\\\"b\", \"N\":12,\"arr\":[\"x]\",{\"u\":\"}\"},[3]],\"o\":{\"k\":\"v\"}}");
		assertEquals(4, js.getNodeSize());
		assertEquals("s", js.getNodeKey(0));
		assertEquals("a,}]\\\"b", js.getNodeVal(0));
		assertEquals(NodeType.jstring, js.getNodeType(0));
		// Key lookup ignores case.
		assertEquals("12", js.getNodeVal("n"));
		assertEquals(NodeType.jnumber, js.getNodeType("n"));
		assertEquals(NodeType.jarray, js.getNodeType("ARR"));
		assertEquals(NodeType.jobj, js.getNodeType(3));

		JsonParse arr = js.ParseNode("arr");
		assertEquals(3, arr.getNodeSize());
		// Array elements have an empty key, so they are read by index.
		assertEquals("", arr.getNodeKey(0));
		assertEquals("x]", arr.getNodeVal(0));
		assertEquals("}", arr.ParseNode(1).getNodeVal("u"));
		assertEquals("3", arr.ParseNode(2).getNodeVal(0));
		assertEquals("v", js.ParseNode(3).getNodeVal("k"));

		// Spaces and newlines around tokens are skipped.
		JsonParse pretty = JsonParse.Parse("{\n  \"status\": 0 ,\n  \"a\": [ 1 ,\n    2\n  ],\n  \"n\": 5\n}");
		assertEquals(0, Integer.parseInt(pretty.getNodeVal("status")));
		assertEquals("1", pretty.ParseNode("a").getNodeVal(0));
		assertEquals("2", pretty.ParseNode("a").getNodeVal(1));
		assertEquals("5", pretty.getNodeVal("n"));
	}

	@Test
	void errorPaths() throws Exception {
		String longKey = "k".repeat(JsonParse.MAXSIZE_JSONX_KEY + 1);
		// Each bad input must make the instance Parse return false and the static Parse throw.
		for (String bad : new String[] { "", "5", "\"a\"", "{\"a\":1", "[1,2", "{\"a\":[1}", "{\"\":1}", "{\"" + longKey + "\":1}" }) {
			assertFalse(new JsonParse(bad.getBytes()).Parse(), bad);
			assertThrows(Exception.class, () -> JsonParse.Parse(bad), bad);
		}
		// A key exactly MAXSIZE_JSONX_KEY long is accepted.
		assertTrue(new JsonParse(("{\"" + longKey.substring(1) + "\":1}").getBytes()).Parse());

		JsonParse js = JsonParse.Parse("{\"a\":1}");
		assertThrows(Exception.class, () -> js.getNodeKey(1));
		assertThrows(Exception.class, () -> js.getNodeVal(-1));
		// Out-of-range indexes throw for keys and values but give jnone for the type.
		assertEquals(NodeType.jnone, js.getNodeType(1));
		assertEquals("", js.getNodeVal("b"));
		assertEquals(NodeType.jnone, js.getNodeType("b"));
		// ParseNode throws on a scalar node and on a missing key.
		assertThrows(Exception.class, () -> js.ParseNode(0));
		assertThrows(Exception.class, () -> js.ParseNode("a"));
		assertThrows(Exception.class, () -> js.ParseNode("b"));
	}
}
