/*
 * Holds the result of one identity check as a serializable value: name fields, birth date, gender,
 * method type, the ci, di and from strings, request and response sequence strings, and a creation
 * time. The controller stores these objects in the HTTP session under SESSION_NAME.
 * IdentificationRequest rebuilds them from a Base64 serialized stream, so the field set and
 * serialVersionUID must match whatever the remote side writes. Ordering by compareTo puts the
 * newest object first.
 */
package kr.or.jalrinia.auth;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Identification implements Serializable, Comparable<Identification> {
	/**
	 * Changing this value makes streams written with the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -3570633498280478875L;

	public enum Gender {
		MAN("1"), WOMAN("0"), TRANS("-");

		private Gender(String gender) {
			this.gender = gender;
		}

		private final String gender;

		/**
		 * Any code other than "1" or "0", including null, maps to TRANS, so find never returns
		 * null; for example, find("2") gives TRANS.
		 */
		public static Gender find(String genderCode) {
			if (MAN.getGenderCode().equals(genderCode))
				return MAN;
			else if (WOMAN.getGenderCode().equals(genderCode))
				return WOMAN;
			else
				return TRANS;
		}

		public String getGenderCode() {
			return gender;
		}
	}

	public enum Type {
		IPIN("I"), MOBILE("M"), CREDIT_CARD("C"), CERTIFICATION("X");

		private Type(String type) {
			this.type = type;
		}

		private final String type;

		/**
		 * Unknown strings and null fall through to CERTIFICATION rather than failing; for example,
		 * find("Z") returns CERTIFICATION.
		 */
		public static Type find(String type) {
			if (IPIN.getTypeString().equals(type))
				return IPIN;
			else if (MOBILE.getTypeString().equals(type))
				return MOBILE;
			else if (CREDIT_CARD.getTypeString().equals(type))
				return CREDIT_CARD;
			else
				return CERTIFICATION;
		}

		public String getTypeString() {
			return this.type;
		}
	}

	/**
	 * This is the fully qualified class name, which the controller uses as the session attribute
	 * key.
	 */
	public static final String SESSION_NAME = Identification.class.getCanonicalName();

	public Identification() {

	}

	public Identification(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return new StringBuilder("KNIA identified user [birthDay=").append(birthDay).append(", name=").append(name)
				.append("(").append(nameByUTF8).append(")").append(", type=").append(type).append(", from=")
				.append(from).append(", ci=").append(ci).append("]").toString();
	}

	/**
	 * It is set at construction. A deserialized object takes the value stored in the stream,
	 * because this field is not transient.
	 */
	public long createTime = System.currentTimeMillis();

	public long getCreateTime() {
		return createTime;
	}

	private String key, from, ci, nameByUTF8, di, name;

	private Date birthDay;

	private Gender gender;

	private boolean foreigner;

	private String requestSequence, responseSequence;

	private Type type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameByUTF8() {
		return nameByUTF8;
	}

	public void setNameByUTF8(String nameByUTF8) {
		this.nameByUTF8 = nameByUTF8;
	}

	public String getCi() {
		return ci;
	}

	public void setCi(String ci) {
		this.ci = ci;
	}

	public String getDi() {
		return di;
	}

	public void setDi(String di) {
		this.di = di;
	}

	public Date getBirthDay() {
		return birthDay;
	}
	
	/**
	 * Formats birthDay with the given SimpleDateFormat pattern. An invalid pattern or a null
	 * birthDay raises an exception, which is rethrown wrapped in a RuntimeException.
	 */
	public String getBirthDay(String dateFormat) {
		try {
			return new SimpleDateFormat(dateFormat).format(birthDay);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setBirthDay(Date birthDay) {
		this.birthDay = birthDay;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public boolean isForeigner() {
		return foreigner;
	}

	public void setForeigner(boolean foreigner) {
		this.foreigner = foreigner;
	}

	public String getRequestSequence() {
		return requestSequence;
	}

	public void setRequestSequence(String requestSequence) {
		this.requestSequence = requestSequence;
	}

	public String getResponseSequence() {
		return responseSequence;
	}

	public void setResponseSequence(String responseSequence) {
		this.responseSequence = responseSequence;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getFrom() {
		return from;
	}

	/**
	 * The accessSystemName argument is what getFrom and toString report as from.
	 */
	public void setFrom(String accessSystemName) {
		this.from = accessSystemName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * The arguments are reversed so that later objects sort first. If this has createTime 200 and
	 * o has 100, Long.compare(100, 200) returns -1, placing this before o.
	 */
	public int compareTo(Identification o) {
		return Long.compare(o.getCreateTime(), this.getCreateTime());
	}
}
