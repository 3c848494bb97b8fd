/*
 * Builds a key store passphrase by joining id and name and reversing the characters, so id "ab"
 * and name "c" give "cba".
 */
package ch.dunes.crypto;

import org.apache.commons.lang3.ArrayUtils;

public class DefaultPasswordSource implements KeyStorePasswordSource {
	
	private String seed; 
	
	public DefaultPasswordSource(String id, String name){
		this.seed = id + name;
	}
	
	@Override
	public char[] getKeyStorePassPhrase() {
		char[] ret = seed.toCharArray();
		ArrayUtils.reverse(ret);
		return ret;
	}
}
