/*
 * Holds the two header values from TrustedAuth: the semicolon-joined word positions (h1) and the
 * encrypted JSON (h2).
 */
package com.mitevan.epim.shared.crypto;

public class TrustedHeaders
{
        public String h1 ;
        public String h2;
        
        
        public TrustedHeaders(String h1, String h2)
        {
                this.h1 = h1;
                this.h2 = h2;

        }
}
