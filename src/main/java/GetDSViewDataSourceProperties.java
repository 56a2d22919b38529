/*
 * Locates the DSView server configuration when the class loads and offers the database URL, user,
 * decrypted password, host, port and name through static getters. The static block runs three
 * steps in order. loadFiles may change PROPERTIES_FILE_Location by asking the user for a folder.
 * stringKey is then derived from the MD5 of dsview-server.properties, and DataSource.properties is
 * loaded with its JDBC URL split into host, port and database name. getPassword Base64-decodes the
 * stored password, decrypts it with Triple DES keyed by stringKey and decodes the result again.
 * Loading errors are printed, and the defaults stay in place.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class GetDSViewDataSourceProperties 
{
   
	/**
	 * Directory prefix with a trailing slash for both properties files; it is relative to the
	 * working directory until loadFiles replaces it.
	 */
	public static String PROPERTIES_FILE_Location = "../";
	
	private static  String m_szCacheEnabled ;
	private static Properties m_propertiesDataSource = new Properties();
	/**
	 * Kept when the URL names no port or a port of zero or less.
	 */
	private static int portNO = 5432;
	private static String dbName = null;
	private static String hostName = null;
	/**
	 * ECB mode without padding needs input lengths that are multiples of 8 bytes; FormateData pads
	 * input to that size.
	 */
	private static final String  Algorithm = "DESede/ECB/NoPadding";
	private static SecureRandom sr = new SecureRandom();
	private static String stringKey ;
	
	static 
    {
    	try 
     	{
    		// The order matters: the two later loads read PROPERTIES_FILE_Location, which
    		// loadFiles may change.
    		loadFiles();
    		loadDSViewProperties(new File(PROPERTIES_FILE_Location+"dsview-server.properties"));
    		init(PROPERTIES_FILE_Location+"DataSource.properties");
    	}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	 }
	
	public static void loadFiles(){
		File files = new File(PROPERTIES_FILE_Location+"dsview-server.properties");
		if(!files.exists()){
			String line = "";
			// The empty close keeps System.in open when this reader is closed, so later console
			// prompts can still read.
			InputStreamReader inputInputStreamReader = new InputStreamReader (new java.io.FilterInputStream(System.in) { public void close() {} });
			BufferedReader reader = new BufferedReader(inputInputStreamReader);
			try {
				System.out.print("please input the path of file dsview-server.properties, it should be in the bin folder under the install path.\r\n");
				System.out.print("For example, the project is installed under C:/Program Files/ExampleCorp/DSView_4, you should put in 'C:/Program Files/ExampleCorp/DSView_4/bin' \r\n");
					line = reader.readLine();
					if (line == null)
						return;
					// Each answer replaces the location and recurses, so the user is asked again
					// until the file exists in the given folder; end of input stops with the
					// location unchanged.
					PROPERTIES_FILE_Location = line + "/";
					loadFiles();
				reader.close();
			} catch (IOException e) {
			}finally{
				if(reader != null) try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public static void loadDSViewProperties(File fileOfDSView) 
	{
		FileInputStream fis = null;
		StringBuffer md5Buffer = new StringBuffer(); 
		try 
		{
			 fis = new FileInputStream(fileOfDSView);
			 MessageDigest md = MessageDigest.getInstance("MD5"); 
			 byte[] dataBytes = new byte[1024];
			 int nread = 0;
			 while ((nread = fis.read(dataBytes)) != -1) 
			 { 
				 md.update(dataBytes, 0, nread); 
			 } 
			 byte[] mdbytes = md.digest();
			 for (int i = 0; i < mdbytes.length; i++) 
				 md5Buffer.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1)); 
			 fis.close();
		} 
		catch (Exception e) 
		{

			e.printStackTrace();
		} 
		finally
		{
			if(fis != null )
			{
				try 
				{
					fis.close();
				} 
				catch (Exception e2) 
				{
				}
			}
		}
		
		// An MD5 digest is 16 bytes, or 32 hex characters, so trimming and padding change nothing
		// unless hashing failed and left the buffer short.
		String strMD5 = md5Buffer.toString();
		if(strMD5.length()>32)
			strMD5 = strMD5.substring(0, 32);
		else if(strMD5.length()<32)
		{
			String strAppendStr = "";
			for ( int index =0; index <= 32 - strMD5.length(); index++ )
			{
				strAppendStr += "0";
			}
			strMD5 += strAppendStr;
		}
		
		stringKey = strMD5;
	}

	public static void init(String szDataSourcePath) throws Exception 
	{	
	    File configFile = new File(szDataSourcePath);
	    FileInputStream fileInput = null;
	    try
	    {
	        fileInput = new FileInputStream(configFile);
	        m_propertiesDataSource.load(fileInput);
	    }
	    finally
	    {
	        if(fileInput != null)
	        {
	            try
	            {
	                fileInput.close();
	            }
	            catch(Exception exception) { }
	        }
	    }
	    int indexFirst=getDBUrl().indexOf("//");
	    int indexLast=getDBUrl().lastIndexOf("/");
	    String strHostPort = getDBUrl().substring(indexFirst+2, indexLast);
	    int indexPort =strHostPort.indexOf(":");
	    if(indexPort<0){
	    	hostName = strHostPort;
	    }else{
	    	hostName =strHostPort.substring(0,indexPort);
	    	// A non-numeric port throws NumberFormatException out of init, and the static block
	    	// prints it.
	    	portNO = Integer.valueOf(strHostPort.substring(indexPort+1));
	    	if(portNO<=0)
	    		portNO = 5432;
	    }
	    dbName = getDBUrl().substring(indexLast + 1);
	}
	
	public static String getDBUrl()
	{
	    return m_propertiesDataSource.getProperty("javax.persistence.jdbc.url");
	}
	
	public static String getUserName()
	{
	    return m_propertiesDataSource.getProperty("javax.persistence.jdbc.user");
	}
	
	public static String getPassword()
	{
	    String strPwd= null;
	    
	    strPwd = m_propertiesDataSource.getProperty("javax.persistence.jdbc.password");
	    
	    strPwd = decryptConnPassword(strPwd);
	    
	    return strPwd;
	}
	
	public static String decryptConnPassword(String strPwd)
	{
	    // Base64-decodes the property, decrypts it, then Base64-decodes the plaintext and reads it
	    // as UTF-8.
	    String strPassWord = StringUtils.newStringUtf8(Base64.decodeBase64(decrypt(Base64.decodeBase64(strPwd.getBytes()), stringKey)));
	    return strPassWord;
	}
	
	public static byte[] decrypt(byte[] src, String key) 
	{
		byte[] cipherByte = null;
		Cipher c1 = null;
		DESedeKeySpec spec = null;
		// TriDES key
		byte[] key_bytes = null;

		// Returns null for null input or an empty key; decryption errors are printed and also give
		// null.
		if (src == null || checkEmpty(key))
		{
		    return null;
		}
		
	    try 
	    {
			// The key string is read as Base64, so 32 hex characters decode to 24 bytes, the key
			// length DESedeKeySpec needs.
			key_bytes = Base64.decodeBase64(StringUtils.getBytesUtf8(key));
			spec = new DESedeKeySpec(key_bytes);
			SecretKey sk = SecretKeyFactory.getInstance("DESede").generateSecret(spec);
	        c1 = Cipher.getInstance(Algorithm);
	        c1.init (Cipher.DECRYPT_MODE, sk, sr);
	        src = FormateData (src);
	        cipherByte = c1.doFinal(src);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

	    return cipherByte;
	}
	
	private static boolean checkEmpty(String param) {
		return org.apache.commons.lang.StringUtils.isEmpty(param);
	}
	
	public static byte[] FormateData (byte[] src) {
		byte[] bResult = null;
    	int	nLen = src.length;
    	
    	// With 13 bytes, 13 % 8 = 5, so 3 zero bytes are appended to make 16. Input that is
    	// already a multiple of 8, including an empty array, is returned as the same array.
    	if ((nLen % 8) != 0) {
    		// Fill up in order to have the size to be a muliple of 8
    		nLen = 8 - (nLen % 8);
    		bResult = new byte[src.length + nLen];
    		int pos = 0;
    		for (pos = 0; pos < src.length; pos++) {
    			bResult[pos] = src[pos];
    		}
    		for (int i = 0; i < nLen; i++) {
    			bResult[pos++] = 0;
    		}
    	} else {
    		bResult = src;
    	}
    	
    	return bResult;
    }

	public static String getHostName()  
	{
		return hostName;
	}

	public static int getPortNumber()  
	{
		return portNO;
	}


	public static String getDBName()  
	{
		return dbName;
	}
	
}
