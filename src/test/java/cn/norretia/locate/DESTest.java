/*
 * Checks that DES.decodeValue, given the same key, returns exactly the query that DES.encode
 * encrypted.
 */
package cn.norretia.locate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DESTest {

	@Test
	public void decodeGivesBackWhatEncodeMade() {
		String query = "coortype=0&appkey=k&mcc=460&macs=00:11:22:33:44:01";
		assertEquals(query, DES.decodeValue("stubkey1", DES.encode("stubkey1", query)));
	}
}
