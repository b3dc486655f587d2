package galroria;

public class jniwsapi {
	public static final int ST_SUCCESS = 0;
	public static final int ST_DISCONNECT = 5;	/** disconnect*/
	public static final int ST_NOUSER = 33;   /** no user*/
	public static final int ST_PASSERR = 34;  /** user or password error*/
	
	public static final int ERR_HANDLE = -1; 
	
    static {
      try {
        if(  32 == Integer.parseInt(System.getProperty("sun.arch.data.model")) ){
        	System.loadLibrary("jniwsapi"); /* 32 bit*/
        } else
        	System.loadLibrary("jniwsapix64"); /*64 bit*/
      } catch (UnsatisfiedLinkError e) {
        System.out.println("Cannot load library jniwsapi");
      }
    }
    
    /**
     * Create open
     * @param wsurl server url. e.g.  wss://server.example
     * @param putname username
     * @param key user password
     * @param code  identification of the caller
     * @return handle object, >= 0 success, otherwise the constant ERR_HANDLE is returned for error.
     */
	public static native int Create(String wsurl, String putname,String key, String code);
	
	
	/**
     * Close
     * @param handle return from Create
     * @return 0 success.
     */
	public static native int Close(int handle);
	
	/**
	 * Call, sync call
	 * @param handle
	 * @param request
	 * @return reply data
	 */
	public static native byte[] Call(int handle, byte[] request);
	
	/**
	 * get SeqNo
	 * @param handle return from Create
	 * @return SeqNo
	 */
	public static native int getNextSeqno(int handle);
	
	/**
	 * get connect status
	 * @param handle from Create()
	 * @return 0 == success, 5 == disconnect
	 */
	public static native int getStatus(int handle);
}
