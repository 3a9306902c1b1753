/*
 * Produces and checks a pair of trust headers built from five random word positions in a fixed
 * Base64 text. getTrustHeaders draws the positions, sends them as h1, turns the words at those
 * positions into a key, and encrypts a JSON message carrying the key under that same key as h2.
 * ValidateHeaders repeats the word lookup from h1, decrypts h2, and accepts it only if the
 * embedded key matches, the sender's clock is within five minutes of the local one, and h2 has not
 * been accepted before. The static usedTokens map is shared by every call on every instance.
 */
package com.mitevan.epim.shared.crypto;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class TrustedAuth {
	
    private static String HandshakeWhisper = "k0kgZG8gbm90IGZlYXIgY29tcHV0ZXJzLiBJIGZlYXIgbGFjayBvZiB0aGVtLpQNCpcgSXNhYWMgQXNpbW92DQogDQqTQSBjb21wdXRlciBvbmNlIGJlYXQgbWUgYXQg" + 
			"Y2hlc3MsIGJ1dCBpdCB3YXMgbm8gbWF0Y2ggZm9yIG1lIGF0IGtpY2sgYm94aW5nLpQNCpcgRW1vIFBoaWxpcHMNCiANCpNDb21wdXRlciBTY2llbmNlIGlzIG5vIG1vcmUg" + 
			"YWJvdXQgY29tcHV0ZXJzIHRoYW4gYXN0cm9ub215IGlzIGFib3V0IHRlbGVzY29wZXMulA0KlyBFZHNnZXIgVy4gRGlqa3N0cmENCiANCpNUaGUgY29tcHV0ZXIgd2Fz" + 
			"IGJvcm4gdG8gc29sdmUgcHJvYmxlbXMgdGhhdCBkaWQgbm90IGV4aXN0IGJlZm9yZS6UDQqXIEJpbGwgR2F0ZXMNCiAgICANCpNTb2Z0d2FyZSBpcyBsaWtlIGVudHJvcHk6" + 
			"IEl0IGlzIGRpZmZpY3VsdCB0byBncmFzcCwgd2VpZ2hzIG5vdGhpbmcsIGFuZCBvYmV5cyB0aGUgU2Vjb25kIExhdyBvZiBUaGVybW9keW5hbWljczsgaS5lLiwg" + 
			"aXQgYWx3YXlzIGluY3JlYXNlcy6UDQqXIE5vcm1hbiBBdWd1c3RpbmUNCiAgIA0Kk1NvZnR3YXJlIGlzIGEgZ2FzOyBpdCBleHBhbmRzIHRvIGZpbGwgaXRzIGNvbnRhaW5l" + 
			"ci6UDQqXIE5hdGhhbiBNeWhydm9sZCANCiANCpNBbGwgcGFydHMgc2hvdWxkIGdvIHRvZ2V0aGVyIHdpdGhvdXQgZm9yY2luZy4gIFlvdSBtdXN0IHJlbWVtYmVyIHRo" + 
			"YXQgdGhlIHBhcnRzIHlvdSBhcmUgcmVhc3NlbWJsaW5nIHdlcmUgZGlzYXNzZW1ibGVkIGJ5IHlvdS4gIFRoZXJlZm9yZSwgaWYgeW91IGNhbpJ0IGdldCB0aGVtIHRvZ2V0" + 
			"aGVyIGFnYWluLCB0aGVyZSBtdXN0IGJlIGEgcmVhc29uLiAgQnkgYWxsIG1lYW5zLCBkbyBub3QgdXNlIGEgaGFtbWVyLpQNCpcgSUJNIE1hbnVhbCwgMTkyNSANCiAN" + 
			"CpNTdGFuZGFyZHMgYXJlIGFsd2F5cyBvdXQgb2YgZGF0ZS4gIFRoYXSScyB3aGF0IG1ha2VzIHRoZW0gc3RhbmRhcmRzLpQNCpcgQWxhbiBCZW5uZXR0DQogICANCpNQ" + 
			"aHlzaWNzIGlzIHRoZSB1bml2ZXJzZZJzIG9wZXJhdGluZyBzeXN0ZW0ulA0KlyBTdGV2ZW4gUiBHYXJtYW4NCiAgIA0Kk0l0knMgaGFyZHdhcmUgdGhhdCBtYWtlcyBh" + 
			"IG1hY2hpbmUgZmFzdC4gIEl0knMgc29mdHdhcmUgdGhhdCBtYWtlcyBhIGZhc3QgbWFjaGluZSBzbG93LpQNCpcgQ3JhaWcgQnJ1Y2U=";
    
    
    /**
     * Number of positions HandshakeNumbers draws; HandshakeWords reads five positions from its
     * input either way.
     */
    private static int MaxWordCount = 5;
    // Tokens taken within the time limit, by their client time
    private static final Map<String, Long> usedTokens = new ConcurrentHashMap<>();
    /**
     * Decodes the text as Windows-1252, splits it on single spaces and returns the entries at the
     * first five indices given; fewer than five indices, or an index past the last entry, throws
     * ArrayIndexOutOfBoundsException.
     */
    private static  List<String> HandshakeWords(int[] handshakeNumbers)
	{
		byte[] data = Base64.getDecoder().decode(HandshakeWhisper);
		List<String> handshakeword = null;
		try {
				String myBook = new String(data, "Windows-1252");
				String[] mywordsSplitted = myBook.split(" ");
				List<String> myWordsUsedToEncrypt = new ArrayList<>();
				myWordsUsedToEncrypt.add(mywordsSplitted[handshakeNumbers[0]]);
				myWordsUsedToEncrypt.add(mywordsSplitted[handshakeNumbers[1]]);
				myWordsUsedToEncrypt.add(mywordsSplitted[handshakeNumbers[2]]);
				myWordsUsedToEncrypt.add(mywordsSplitted[handshakeNumbers[3]]);
				myWordsUsedToEncrypt.add(mywordsSplitted[handshakeNumbers[4]]);
				handshakeword = myWordsUsedToEncrypt;
		} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
		}
        return handshakeword;
	}
    
   	
	/**
	 * Fills the array with values from randomNumberGenerator, which lie in 1..194, so entry zero
	 * of the split text is never chosen.
	 */
	private int[] HandshakeNumbers()
	{
       	int[] numbers = new int[MaxWordCount];
        int count = 0;
        do
        {
            int rand = randomNumberGenerator();
            if (rand > 0)
            	numbers[count++] = rand;
        }
        while (count < MaxWordCount);
        
       return numbers;
	}
	
	
	private int randomNumberGenerator()
	{
        SecureRandom rg = new SecureRandom();
        byte[] rno = new byte[5];
        rg.nextBytes(rno);
        // nextInt(194) yields 0..193, so adding one gives 1..194.
        return rg.nextInt(194) + 1;
    }
	   
	
    /**
     * Returns the empty string if Aes256 throws, so callers see "" in place of ciphertext.
     */
    private static String EncryptString(String pstrInputText,String pstrEncrytionString)
	{
		String strRetValue = "";
		
		try {
			strRetValue = Aes256.encrypt(pstrInputText,pstrEncrytionString);
		
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return strRetValue;
	}

    /**
     * Returns "" on any decryption failure, such as a wrong key; ValidateHeaders then builds no
     * JSON and rejects the headers.
     */
    private static String DecryptString(String pstrInputText,String pstrDecrytionString)
	{
		String strRetValue = "";
		try {
			strRetValue = Aes256.decrypt(pstrInputText,pstrDecrytionString);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return strRetValue;
	}

    public static boolean ValidateHeaders(String h1, String h2)
	{
		boolean valid = false;
        JSONObject jsonObject = null;
        // .NET ticks at the Unix epoch
        long TICKS_AT_EPOCH = 621355968000000000L;
        long tick = System.currentTimeMillis();
        long timeLimit = 5 * 60 * 1000;
        // h1 is semicolon-separated integers such as "3;17;42;8;150"; a non-numeric part throws
        // NumberFormatException to the caller.
        int[] handshakeNumbers = Arrays.stream(h1.split(";")).mapToInt(Integer::parseInt).toArray();
        List<String> handShakeWordsList = HandshakeWords(handshakeNumbers);
        // The key is built by the same getHandshakeString used when sending, so identical
        // positions yield an identical key.
        String key = getHandshakeString(handShakeWordsList);
        if (handShakeWordsList != null)
		{
        	String decryptedString = DecryptString(h2,key);
			try {
        		if (!decryptedString.equals(""))
        				jsonObject=new JSONObject(decryptedString);
				} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (jsonObject!=null)
			{
				if (jsonObject.has("RandomWords")) 
				{
					if (jsonObject.getString("RandomWords").equals(key))
					{
						System.out.println("Athentication Request");
						// getString throws JSONException if a field is missing; that exception is
						// not caught here.
						System.out.println(jsonObject.getString("ServiceName"));
						System.out.println(jsonObject.getString("MachineName"));
						System.out.println(jsonObject.getString("MachineIP"));
						if (jsonObject.has("UTCTicks")) 
						{
			                // Ticks count 100 ns units from year one, so 10,000 ticks make a
			                // millisecond; for example, TICKS_AT_EPOCH plus 10,000,000 gives
			                // clientTime 1000 ms after the Unix epoch.
			                long clientTime = (jsonObject.getLong("UTCTicks") - TICKS_AT_EPOCH) / 10000;
			                Long difference = (tick - clientTime);
							// Difference in milliseconds, either way; a token is taken once
							if (Math.abs(difference) <= timeLimit)
							{
								// Drops entries more than 300,000 ms from now, which would fail
								// the time check anyway, so the map holds only recent tokens.
								usedTokens.values().removeIf(t -> Math.abs(tick - t) > timeLimit);
								// putIfAbsent returns null only the first time this exact h2 is
								// stored, so replaying the same h2 returns false.
								valid = usedTokens.putIfAbsent(h2, clientTime) == null;
							}
						}
					}
				}
			}
		}
		return valid;
	}

    
    public TrustedHeaders getTrustHeaders()
    {
		TrustedHeaders headers = null;
		String h1="",h2 ="";
		int[] handshakeNumbers = HandshakeNumbers();
		// Joins the positions with semicolons, the form ValidateHeaders splits back apart.
		h1 = Arrays.stream(handshakeNumbers).mapToObj(String::valueOf).collect(Collectors.joining(";"));
        List<String> handShakeWordsList = HandshakeWords(handshakeNumbers);
        if (handShakeWordsList != null)
		{
        	String handShakeString =  getHandshakeString(handShakeWordsList);
        	JSONObject handShakeParams = createTrustedJson(handShakeString);
			h2 =  EncryptString(handShakeParams.toString(),handShakeString);
		}
		if (h1 != "" && h2 != "")
        headers = new TrustedHeaders(h1, h2);
		return headers;
    	
    }
    
	private static String getHandshakeString(List<String> handShakeWordsList) 
	{
		// Concatenates the words with no separator, then turns line breaks and form feeds into
		// backslash escape text and curly quotes, the right single quote and the em dash into
		// ASCII characters.
		String temp = String.join("", handShakeWordsList);
		String handShakeString = temp.replace("\r\n", "\\r\\n")
					.replace("\r", "\\r")
					.replace("\n", "\\n")
					.replace("\f", "\\f")
					.replace("\u201d","\"")
					.replace("\u201c","\"")
					.replace("\u2019","'")
					.replace("\u2014","-");
		return handShakeString;
	}

	/**
	 * Returns null if the local host name cannot be resolved or a put fails.
	 */
	private JSONObject createTrustedJson(String randomWords)
	{
		JSONObject jsonMessage;
        long TICKS_AT_EPOCH = 621355968000000000L;
        // Converts the current time in milliseconds to ticks, the reverse of the conversion in
        // ValidateHeaders: milliseconds times 10,000 plus TICKS_AT_EPOCH.
        long tick = (System.currentTimeMillis() * 10000 + TICKS_AT_EPOCH );
        try {
        	jsonMessage = new JSONObject();
			jsonMessage.put("ServiceName", "mitevan");
			// Stored as a decimal string rather than as a number.
			jsonMessage.put("UTCTicks", Long.toString(tick));
			jsonMessage.put("RandomWords", randomWords);
			jsonMessage.put("MachineName", Inet4Address.getLocalHost().getHostName());
			jsonMessage.put("MachineIP", Inet4Address.getLocalHost().getHostAddress());
			
		} catch (JSONException | UnknownHostException e) {
			jsonMessage = null;
			e.printStackTrace();
		}
        
        return jsonMessage;
	}

	

}
