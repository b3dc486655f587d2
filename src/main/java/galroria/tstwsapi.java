/*
 * Interactive console client that opens a connection through jniwsapi and reads command words from
 * standard input. For each command it sends a JSON request with Call, prints the raw reply, then
 * prints it again through JsonParse.printJson. rdb_getsnap also tries the key lookups and converts
 * the reply into TagVal records with parsesnap. The handle from Create is shared by every request
 * and closed on exit.
 */
package galroria;

import java.util.ArrayList;
import java.util.Scanner;

/**
 * Brief:Example of using jni to implement jniwsapi in java
 *       
 */
public class tstwsapi
{
	/**
	 * Spaces added per nesting level when printing parsed replies.
	 */
	public static final int PRT_TABSIZE = 2;
	
	private static void PrtHelp()
	{
		System.out.println("\nType the following command to start the test\n");
		System.out.println("  rdb_getruninfo");
		System.out.println("  rdb_listsession");
		System.out.println("  rdb_getsnap");
    System.out.println("  help");
		System.out.println("  exit");
	}

	/**
	 * test get rdb service reply to JSON packet to ArrayList<TagVal>
	 * param args,not used
	 * return void
	 */
	public static void main(String[] args) {
		String url = "wss://server.example";
		int hWsapi = jniwsapi.Create(url,"USERNAME","PASSWORD", "udp://127.0.0.1:999/tstwsapi");
		// A negative handle means Create failed, and nothing else is attempted.
		if( hWsapi < 0) {
      System.out.println("Create failed!");
      return;
    }
		// A status other than success is only reported; the command loop starts anyway.
		if( jniwsapi.ST_SUCCESS == jniwsapi.getStatus(hWsapi) ) {
			System.out.println("\nCreate success, handle = " + hWsapi + ", connect to " + url + " success!");
		}else {
			System.out.println("\nCreate success! handle = " + hWsapi + ", " + url + "  connecting...");
		}
    PrtHelp();
		Scanner sc = new Scanner(System.in);
		String cmd;
		tstwsapi t = new tstwsapi();
		System.out.print("\n>>");
		for(;;){
			// Scanner.next reads one whitespace-delimited word, and each comparison ignores case.
			cmd = sc.next();
			if(0 == cmd.compareToIgnoreCase("exit"))
				break;
      if(0 == cmd.compareToIgnoreCase("rdb_getruninfo"))
        t.rdb_getruninfo(hWsapi);
			else if(0 == cmd.compareToIgnoreCase("rdb_listsession"))
				t.rdb_listsession(hWsapi);

      else if(0 == cmd.compareToIgnoreCase("rdb_getsnap"))
				t.rdb_getsnap(hWsapi);
      else if(0 == cmd.compareToIgnoreCase("help"))
				PrtHelp();
      else 
        System.out.println("unkown request!");
			System.out.print("\n>>");
		}
		sc.close();
		jniwsapi.Close(hWsapi);
		System.out.println("exit success.");
	}
  private void rdb_getruninfo(int hWsapi)
  {
    // Each request takes a fresh number from getNextSeqno, giving for example
    // {"request":"rdb_getruninfo","seqno":7}.
    String request = String.format("{\"request\":\"rdb_getruninfo\",\"seqno\":%d}", jniwsapi.getNextSeqno(hWsapi));//make seqno
    
		try {
			byte[] reply = jniwsapi.Call(hWsapi, request.getBytes("UTF-8"));			
			System.out.print( new String(reply,"UTF-8"));
			System.out.println("\n\n-------------------JsonParse-------------------");
			JsonParse js = new JsonParse(reply);
			// The boolean Parse reports a failure as a message, not an exception.
			if( !js.Parse() ){
				System.out.println("Parse JSON failed.");
				return ;
			}
			JsonParse.printJson(js, 0, PRT_TABSIZE);
		} catch (Exception e) {
			System.out.println( e.toString());
		}
  }
  private void rdb_listsession(int hWsapi)
	{
		String request = "{\"request\":\"rdb_listsession\"}";
    
		try {
			byte[] reply = jniwsapi.Call(hWsapi, request.getBytes("UTF-8"));
			
			System.out.print( new String(reply,"UTF-8"));
			System.out.println("\n\n-------------------JsonParse-------------------");
			// The static Parse throws on failure, which the catch below prints.
			JsonParse js = JsonParse.Parse(reply);
			JsonParse.printJson(js, 0, PRT_TABSIZE);
		} catch (Exception e) {
			System.out.println( e.toString());
		}
	}
	private void rdb_getsnap(int hWsapi)
	{
		
		String[] tags = { "d0.f01.pv",
				  "d0.i01.pv",
				"d0.str01.pv"
		};
		StringBuilder sb = new StringBuilder();
		// With the three tags this builds
		// {"request":"rdb_getsnap","seqno":N,"tags":["d0.f01.pv","d0.i01.pv","d0.str01.pv"]}; a
		// comma goes before every tag but the first.
		sb.append("{\"request\":\"rdb_getsnap\",\"seqno\":").append(jniwsapi.getNextSeqno(hWsapi)).append(",\"tags\":[");
		for( int i = 0; i < tags.length; i++){
			if( i > 0) sb.append(',');
			sb.append('\"').append(tags[i]).append('\"');
		}
		sb.append("]}");		
		try {
			byte[] reply = jniwsapi.Call(hWsapi, sb.toString().getBytes("UTF-8"));
			
			System.out.print( new String(reply,"UTF-8"));
			System.out.println("\n\n-------------------JsonParse-------------------");
			JsonParse js = JsonParse.Parse(reply);
			JsonParse.printJson(js, 0, PRT_TABSIZE);
		
			System.out.println("\n\n------Test JsonParse other functions------");
			String seq = js.getNodeVal("seqno");
			System.out.println("js.getNodeVal(\"seqno\") = " + seq);


			String status = js.getNodeVal("status");
			System.out.println("js.getNodeVal(\"status\") = " + status);

			String response = js.getNodeVal("response");
			System.out.println("js.getNodeVal(\"response\") = " + response);

			NodeType ntype = js.getNodeType(0);
			System.out.println("js.getNodeType(0) = " + ntype);

			// Mixed-case keys show that lookups ignore ASCII case.
			ntype = js.getNodeType("responSe");
			System.out.println("js.getNodeType(\"responSe\") = " + ntype);

			ntype = js.getNodeType("Seqno");
			System.out.println("js.getNodeType(\"Seqno\") = " + ntype);

			System.out.println("\n------Parse value to ArrayList<TagVal>------");
			ArrayList<TagVal> als = parsesnap(reply);
			for(int i = 0; i < als.size(); i++) {
			  System.out.println("Name="+als.get(i)._name + "; Time="+als.get(i)._time + "; Quality=" + als.get(i)._qa + "; Value="+als.get(i)._val);			 
			}
		} catch (Exception e) {
			System.out.println( e.toString());
		}
	}


	/**
	 * Parses a snapshot reply into TagVal records. A status that is present and not zero yields an
	 * empty list, and a missing status counts as success. Each element of "vals" must be an
	 * object. Elements whose "E" is not 0 are skipped. A missing "E" throws, because getNodeVal
	 * returns an empty string that Integer.parseInt rejects.
	 */
	private static ArrayList<TagVal> parsesnap(byte[] reply)throws Exception {
		JsonParse js = new  JsonParse(reply);
		 if( !js.Parse() )
		throw new Exception("Parse failed.");
		String status = js.getNodeVal("status");
		if( !status .isEmpty()) {
			// A status that is not numeric throws NumberFormatException out of this method.
			int s = Integer.parseInt(status);
			if(  jniwsapi.ST_SUCCESS != s){ //not success
			  return new ArrayList<TagVal>();
			}
		}
		try{
		    JsonParse vals = js.ParseNode("vals");
			ArrayList<TagVal> als = new ArrayList<TagVal>(vals.getNodeSize());
			for(int i=0; i < vals.getNodeSize(); i++) {
		    	JsonParse val = vals.ParseNode(i);
		    	int state = Integer.parseInt(val.getNodeVal("E"));
		    	if( 0 != state)
		    		continue; //if not value,skip
		    	TagVal tv = new TagVal();
		    	tv._name = val.getNodeVal("N");
		    	tv._time = val.getNodeVal("T");
		    	tv._qa = 0;
		    	// A missing or non-numeric "Q" leaves quality 0 instead of failing the tag.
		    	try {
		    		tv._qa = Integer.parseInt(val.getNodeVal("Q"));
		    	} catch (Exception e) { }
		    	// A string "V" is stored without its quotes.
		    	tv._val = val.getNodeVal("V");
		    	als.add(tv);
		 	}
			return als;
		}catch(Exception e) {
			throw e;
		}		
	}
	

}
