/*
 * Parses one level of a JSON object or array held as UTF-8 bytes. Each member becomes a JsonNode
 * that holds byte offsets into the shared buffer rather than copied text. Parse runs from_str,
 * which skips whitespace and hands a Txt cursor to from_obj or from_array. Nested arrays and
 * objects are only bracket-matched; ParseNode later parses such a span as a new JsonParse over the
 * same bytes. Lookups by index, or by key ignoring ASCII case, turn the recorded spans into
 * strings.
 */
package galroria;

import java.util.ArrayList;

public class JsonParse {
	/**
	 * Object keys that are empty or longer than this many bytes make from_obj fail.
	 */
	public static final int MAXSIZE_JSONX_KEY = 64 ;
	/**
	 * Cursor over the enclosing parser's _s: _pos is the current byte and _size the bytes left in
	 * its window, so each advance raises _pos and lowers _size together. The scan helpers stop on
	 * the wanted byte without consuming it and return false when the window runs out.
	 */
	class Txt
	{
	  public Txt(){_size = 0;_pos = 0;}
	  public Txt(int pos,int size){ _pos = pos;_size = size;}
	  public boolean empty(){return (0 == _size || null == _s);}
	  /**
	   * Returns the current byte, or -1 when nothing is left.
	   */
	  public int char0() {
		  if( 0 == _size || null == _s || _pos  >= _s.length)return -1;
		  return _s[_pos];
		  }
	  public boolean findoneof(byte[] str,byte c) {
	  		boolean result=false;  		
	  		for(int i= 0; i < str.length;i++) {
	  			if( c == str[i]){
	  				result = true;
	  				break;
	  			}
	  		}
	  		return result;
	  }
	  public boolean skip()
	  {
	    while(_size > 0 && (_s[_pos] == ' ' || _s[_pos] == '\t' || _s[_pos] == '\n' || _s[_pos] == '\r')){
	    	++_pos;
	    	--_size;
	    }
	    return (_size > 0);
	  }
	  /**
	   * Stops on the next unescaped byte equal to chr; for strings and keys this is the closing
	   * quote, which stays current.
	   */
	  public boolean json_tochar(int chr)
	  {
	    while( _size > 0 && (_s[_pos] != chr || escaped()) ){
	    	++_pos;
	    	--_size;
	    }
	    return (_size > 0);
	  }
	  /**
	   * Stops on the next byte from cs not directly after a backslash; for a value `12 }` with cs
	   * ",}" it passes three bytes and stops on the brace.
	   */
	  public boolean json_tochar(byte[] cs)
	  {
	    while( _size > 0 && ( !findoneof(cs,_s[_pos]) || _s[_pos-1] == '\\' )){
	    	++_pos;
	    	--_size;
	    }
	    return (_size > 0);
	  }
	   /**
	    * Expects the cursor just past an opening chr1 and walks to the matching chr2, leaving the
	    * cursor one byte beyond it. Brackets inside quoted strings are not counted. For `[1,[2]]`
	    * the depth goes 1, 2, 1, 0 after the first bracket.
	    */
	   public boolean json_toend(int chr1,int chr2)
	   {
	    // the opening bracket has already been consumed, so depth starts at 1
	    int bc = 1;
	    int pair=0;
	    while( (_size > 0) && (bc!=0) ){
	       if ( _s[_pos] == '\"' && !escaped() ){
	       	// pair flips between 0 and the quote code, so it is 0 only outside a string.
	       	pair = pair ^ '\"';
	       }
	       if ( _s[_pos] == chr1  && ( 0 == pair ) && (_s[_pos-1] != '\\' )) { 
	            bc++; 
	        } else
	            if ( _s[_pos] == chr2 && ( 0 == pair ) && (_s[_pos-1] != '\\' )	){
	               bc--;
	            }
	        ++_pos;
	        --_size;
	    }
	    return 0 == bc ;  
	   }
	   public boolean tonext(){
		   // Returns false without moving when the window is empty or the current byte is zero.
		   if(_size > 0 && 0 != _s[_pos]){
				 --_size;
		    	 ++_pos;
		    	 return true;
		    }
		    return false;
	   }
	   // a char is escaped when an odd number of backslashes stands before it
	   public boolean escaped(){
		   int n = 0;
		   while(_pos - n > 0 && _s[_pos - n - 1] == '\\') n++;
		   return (n & 1) == 1;
	   }
	   public int  _pos;
	   public int  _size;
	}

	/**
	 * Lowercases only ASCII A-Z by adding 0x20, so 'A' (65) becomes 'a' (97); all other bytes,
	 * including UTF-8 parts, are returned unchanged.
	 */
	public static int c2low(int ch) {
		if(ch >= 'A' && ch <= 'Z')
			return ch + 0x20;
		return ch;
	}
	
	private byte[] _s;
	/**
	 * Members of the one level last parsed, in input order.
	 */
	private ArrayList<JsonNode> _nodes = new ArrayList<JsonNode>(128);
	public  JsonParse(byte[] str){ _s = str;}
		
	public boolean Parse(){
		if(_s == null) return false;
		Txt tx = new Txt(0,_s.length);
		return from_str(tx);
	}
	
	public static JsonParse Parse(byte[] str) throws Exception {
		JsonParse js = new JsonParse(str);
		if( js.Parse())
			return js;
		throw new Exception("parse failed");
	}
	
	public static JsonParse Parse(String jstr)throws Exception {
		byte[] str;
		try {
		 str = jstr.getBytes("UTF-8");
		}catch(Exception e) {
			throw new Exception("jstr.getBytes() failed");
		}
		JsonParse js = new JsonParse(str);
		if( js.Parse())
			return js;
		throw new Exception("parse failed");		
	}
	
	public int getNodeSize(){
		return _nodes.size();
	}
	
	/**
	 * Array elements keep klen 0, so their key comes back as an empty string.
	 */
	public String getNodeKey(int index) throws Exception{
        if( index < _nodes.size() && index >=0)
        { 
            JsonNode nd = _nodes.get(index);
	        try {
	         return new String(_s,nd.kpos,nd.klen,"UTF-8");
	        } catch(Exception e){
	        	throw new Exception("copy string error");
	        }
        } else {
    		throw new Exception("out of range");
        }
	}
	public String getNodeVal(int index) throws Exception{
		if( index < _nodes.size() && index >=0)
        { 
            JsonNode nd = _nodes.get(index);
	        try {
	         return new String(_s,nd.vpos,nd.vlen,"UTF-8");
	        } catch(Exception e){ throw new Exception("copy string error");	}
        } else {
    		throw new Exception("out of range");
        }
	}
	
	public NodeType getNodeType(int  index) {
		if(index < _nodes.size() && index >= 0)
			return _nodes.get(index).vtype;
		return NodeType.jnone;
	}
	
	/**
	 * Compares len bytes through c2low; callers check that the lengths match first, since no
	 * bounds are tested here.
	 */
	public boolean ieq(byte[] srcs,int soff,byte[] tags,int toff,int len) {
		for(int i=0; i < len; i++){
			if(c2low(srcs[soff+i]) != c2low(tags[toff+i]))
				return false;
		}
		return true;								
	}
	
	/**
	 * Returns the value of the first node whose key matches ignoring ASCII case, so "Seqno" finds
	 * "seqno". An empty string means no match or a decoding failure. String values come back
	 * without their quotes.
	 */
	public String getNodeVal(String key) {
		try {
			byte[] ks = key.getBytes("UTF-8");
			for(int i = 0; i < _nodes.size(); i++) {
				JsonNode nd = _nodes.get(i);
				if(nd.klen == ks.length && ieq(ks,0,_s, nd.kpos, nd.klen)) {
					return new String(_s, nd.vpos,nd.vlen,"UTF-8");
				}
			}
		}catch(Exception e) {
			return new String(); 
		}
		return new String(); 						
	}
	/**
	 * Returns the kind of the first matching key, or jnone when none matches.
	 */
	public NodeType getNodeType(String key){
		try {
			byte[] ks = key.getBytes("UTF-8");
			for(int i = 0; i < _nodes.size(); i++) {
				JsonNode nd = _nodes.get(i);
				if(nd.klen == ks.length && ieq(ks,0,_s, nd.kpos, nd.klen)) {
					return nd.vtype;
				}
			}
		}catch(Exception e) {
			return NodeType.jnone; 
		}
		return NodeType.jnone;						
	}
	
	/**
	 * The child parser shares _s and parses only the node's span, which starts at its bracket so
	 * from_str picks the right branch.
	 */
	public JsonParse ParseNode(int  index) throws Exception {
		if( index >= _nodes.size() || index < 0) 
			throw new Exception("out of range");
		 JsonNode nd = _nodes.get(index);
		 if( nd.vtype == NodeType.jarray || nd.vtype == NodeType.jobj) 	{
			 JsonParse js = new  JsonParse(_s);
			 if( !js.Parse(nd.vpos, nd.vlen) )
				throw new Exception("Parse failed");
			 return js;
		 }		
		 throw new Exception("node is not a array or object"); 																	
	}
	/**
	 * Every exception raised inside the try leaves with the getBytes message; the last throw is
	 * reached only when no key matches.
	 */
	public JsonParse ParseNode(String pkey) throws Exception {
		try {
			byte[] ks = pkey.getBytes("UTF-8");
			for(int i = 0; i < _nodes.size(); i++) {
				JsonNode nd = _nodes.get(i);
				if(nd.klen == ks.length && ieq(ks,0,_s, nd.kpos, nd.klen)) {
					
					if( nd.vtype == NodeType.jarray || nd.vtype == NodeType.jobj) 	{
						 JsonParse js = new  JsonParse(_s);
						 if( !js.Parse(nd.vpos, nd.vlen) )
							throw new Exception("Parse failed");
						 return js;
					 }else
						 throw new Exception("node is not a array or object");	
				}
			}
		}catch(Exception e) {
			throw new Exception("key.getBytes failed"); 
		}
		//no this key	
		throw new Exception("not find node '"+pkey + "'"); 
	}
	
	public static void prtspace(int n){
		for(int i = 0; i < n; i++)
			System.out.print(" ");
	}
	
	/**
	 * Prints js indented by pos spaces, recursing into arrays and objects with pos+tabsize, with a
	 * comma after each member but the last. Returns false at the first exception.
	 */
	public static boolean printJson(JsonParse js,int pos,int tabsize){
		NodeType type;
		String node_key;
		try {
			for(int i = 0; i < js.getNodeSize(); i++){
				node_key = js.getNodeKey(i);			
				type = js.getNodeType(i);
				prtspace(pos);
				if(type == NodeType.jarray){
					// Array elements have empty keys, so only the bracket is printed.
					if(node_key.isEmpty())
						System.out.print("[\n");
					else
						System.out.print("\""+node_key + "\":[\n");
					printJson(js.ParseNode(i),pos+tabsize,tabsize);
					prtspace(pos);
					System.out.println("]" + ((i+1 == js.getNodeSize()) ? "":',') );
				}else if(type == NodeType.jobj){
					if(node_key.isEmpty())
						System.out.print("{\n");
					else
						System.out.print("\"" + node_key + "\":{\n");
					printJson(js.ParseNode(i),pos+tabsize,tabsize);
					prtspace(pos);
					System.out.println("}"+ ((i+1 == js.getNodeSize()) ? "":',') );
				}else if(type == NodeType.jstring){					
					String val = js.getNodeVal(i);
					System.out.println("\"" + node_key + "\": \""+ val +"\"" + (( i + 1 == js.getNodeSize()) ? "":',')  );
				}else{
					String val = js.getNodeVal(i);
					System.out.println("\"" + node_key + "\": "+ val + (( i + 1 == js.getNodeSize()) ? "":',')  );
				}															
			}
		}catch(Exception e){
			return false;
		}
		return true;
	}
	
	private boolean Parse(int pos,int len) {
		if(_s == null) return false;
		Txt tx = new Txt(pos,len);
		return from_str(tx);
	}
	
	private boolean from_str(Txt tx) {		
	   // Clearing first means a failed parse leaves no nodes from an earlier one.
	   _nodes.clear();		
	   if(tx.empty()) return false;	   
	   if ( !tx.skip() ) return false;
	   if ( tx.char0() == '[') return from_array(tx);
	   if ( tx.char0() == '{') return from_obj(tx); 
	   return false;
	}
		
	// a number's value ends before the spaces that follow it
	private void trimval(JsonNode nd) {
		byte c;
		while(nd.vlen > 0 && ((c = _s[nd.vpos + nd.vlen - 1]) == ' ' || c == '\t' || c == '\n' || c == '\r'))
			nd.vlen--;
	}

	/**
	 * Reads members until the closing brace and returns true there. It returns false when a member
	 * is malformed or the bytes run out first. Bytes after the brace are not examined.
	 */
	private boolean from_obj(Txt tx) {		
	   if (tx.char0() != '{') return false;
       JsonNode nd;
	   tx.tonext();
	   byte[] cs = new byte[2];
	   cs[0]=',';
	   cs[1]='}';
	   while( !tx.empty()) {
	      if (!tx.skip()) return false;
	      // Commas are just skipped, so leading or repeated commas are accepted.
	      if ( tx.char0() == ',' ) {
	    	 tx.tonext();
	         continue;
	      } 
	      if ( tx.char0() == '}' ) return true;
	      if ( tx.char0() != '\"' ) return false;
	      nd = new JsonNode();
   		  tx.tonext();
	      nd.kpos = tx._pos;	       	   	       
	      if( !tx.json_tochar('\"') ) return false;
	      // The cursor sits on the closing quote, so a key "ab" starting at offset 2 gives klen 2.
	      nd.klen = tx._pos - nd.kpos;
	      if( 0 == nd.klen || nd.klen > JsonParse.MAXSIZE_JSONX_KEY ) return false;// key is empty or too long
	      
	      // Moves from the closing quote to the colon, passing over any bytes between.
	      if( !tx.json_tochar(':') ) return false;
	      tx.tonext();
	      if( !tx.skip() ) return false;
	      if ( tx.char0() == '\"' ) {
   			tx.tonext();
   			nd.vtype = NodeType.jstring;
   			// The value excludes its quotes, and the tonext after the scan steps past the closing
   			// quote.
   			nd.vpos = tx._pos;   	        		 
   			if( !tx.json_tochar('\"') ) return false;
   			nd.vlen = tx._pos - nd.vpos;		    	        		    	
   			tx.tonext();
	      }else if ( tx.char0() == '[' ) {
	    	  // Spans include both brackets: in {"a":[1,2]} the value starts at offset 5 and
	    	  // json_toend leaves the cursor at 10, so vlen is 5, covering "[1,2]".
	    	  nd.vpos = tx._pos;
	    	  nd.vtype = NodeType.jarray;		    	          
	    	  tx.tonext();
   			if( !tx.json_toend('[', ']') ) return false;
	    	  nd.vlen = tx._pos - nd.vpos;
		 }else if ( tx.char0() == '{' ) {
	    	  nd.vpos = tx._pos;
	    	  nd.vtype = NodeType.jobj;		    	          
	    	  tx.tonext();
		 	if( !tx.json_toend('{', '}') ) return false;
    	  nd.vlen = tx._pos - nd.vpos;       	 
	     }else{ //other
	    	 // Any other value, including true, false and null, is stored as jnumber and runs to
	    	 // the next comma or closing brace; `12 }` gives "12" after trimval.
	    	 nd.vpos = tx._pos;       	        		    	
	    	 nd.vtype = NodeType.jnumber;
	    	 if( !tx.json_tochar(cs) ) return false;
	    	 nd.vlen = tx._pos - nd.vpos;	        	
	    	 trimval(nd);
	     }
	     //end get value        
	     _nodes.add(nd);         
       }
	   return false;
	}
			
	/**
	 * Works like from_obj for a list: each element becomes a keyless node with kpos and klen left
	 * at 0, and the method returns true on the closing bracket.
	 */
	private boolean from_array(Txt tx) {
	   //must start with '['
		if (tx.char0() != '[') return false;
		byte[] cs = new byte[2];
		cs[0]=',';
		cs[1]=']';
		tx.tonext();
		JsonNode nd;
	   //find all node
		while( !tx.empty()) {
	      if (!tx.skip()) return false;
      
	      switch(tx.char0())
	      {
	         case ',':
	        	 tx.tonext();
	             break;
	             
	         case ']':
	            return true;
	            
	         case '[':  //array value
	        	  nd = new JsonNode();
	        	  nd.vpos = tx._pos;
	        	  nd.vtype = NodeType.jarray;		    	          
		    	  tx.tonext();
	    		   if( !tx.json_toend('[', ']') ) return false;// find end ']' 
		    	  nd.vlen = tx._pos - nd.vpos;
	    		   _nodes.add(nd);
	           break;
	          case '{':	// object value
	        	  nd = new JsonNode();
	        	  nd.vpos = tx._pos;
	        	  nd.vtype = NodeType.jobj;		    	          
		    	  tx.tonext();
	    		   if( !tx.json_toend('{', '}') ) return false;// find end '}' 
		    	  nd.vlen = tx._pos - nd.vpos;
	    		   _nodes.add(nd); 
	           break;
	          case '\"': //string value
	        	 tx.tonext();
	        	  nd = new JsonNode();
        	      nd.vtype = NodeType.jstring;
        	      nd.vpos = tx._pos;   	        		 
        	      if( !tx.json_tochar('\"') ) return false;// find end '"' 
        	      nd.vlen = tx._pos - nd.vpos; 
        	      _nodes.add(nd);	    			       		 
        		  tx.tonext();
	            break;
	         default:  //other
	        	  nd = new JsonNode();
        	      nd.vpos = tx._pos;       	        		    	
        	      nd.vtype = NodeType.jnumber;
	    	      // Scalars end at the next comma or ']', and trailing whitespace is then trimmed.
	    	      if( !tx.json_tochar(cs) ) return false;
	    	      nd.vlen = tx._pos - nd.vpos;  
	    	      trimval(nd);
				  _nodes.add(nd); 
		         break;
	        }	        	 
		}
		return false;
	}
}
