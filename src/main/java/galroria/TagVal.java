/*
 * Holds one snapshot point read by parsesnap: name, time, quality, value.
 */
package galroria;

class TagVal {
	public String _name;
	public String _time;
	public int _qa = 0;
	public int _dtype = 6;
	public String _val;
	
	public TagVal(){
		
	}
}
