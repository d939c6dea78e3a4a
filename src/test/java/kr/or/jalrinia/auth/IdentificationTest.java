/*
 * Checks the Identification model on its own: code lookup in its Gender and Type enums, birthday
 * formatting and toString, and the natural order by createTime.
 */
package kr.or.jalrinia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import kr.or.jalrinia.auth.Identification.Gender;
import kr.or.jalrinia.auth.Identification.Type;

public class IdentificationTest {

	@Test
	public void findsCodesAndFallsThroughOnUnknownOnes() {
		assertSame(Gender.MAN, Gender.find("1"));
		assertSame(Gender.WOMAN, Gender.find("0"));
		// "9" and "Z" are expected to map to TRANS and CERTIFICATION as well.
		assertSame(Gender.TRANS, Gender.find("9"));
		assertSame(Type.IPIN, Type.find("I"));
		assertSame(Type.MOBILE, Type.find("M"));
		assertSame(Type.CREDIT_CARD, Type.find("C"));
		assertSame(Type.CERTIFICATION, Type.find("Z"));
	}

	@Test
	public void formatsTheBirthDayAndDescribesTheUser() {
		Identification id = new Identification("k");
		id.setName("홍길동");
		id.setBirthDay(new GregorianCalendar(1980, 0, 31).getTime());
		// The pattern is passed to getBirthDay; month 0 in GregorianCalendar is January, hence 01.
		assertEquals("1980-01-31", id.getBirthDay("yyyy-MM-dd"));
		assertEquals(true, id.toString().contains("name=홍길동"));
	}

	@Test
	public void sortsTheNewerFirst() {
		Identification older = new Identification("old");
		Identification newer = new Identification("new");
		older.createTime = 1000L;
		newer.createTime = 2000L;
		List<Identification> ids = Arrays.asList(older, newer);
		// A null comparator sorts by Identification's own compareTo; with createTime 2000 against
		// 1000, newer comes first.
		ids.sort(null);
		assertSame(newer, ids.get(0));
	}
}
