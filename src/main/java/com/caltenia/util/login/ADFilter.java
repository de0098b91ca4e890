package com.caltenia.util.login;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * AD query filter builder.
 */
public final class ADFilter {
	/** AD object classes. */
	public enum ADObjectClass {
		USER, GROUP
	}

	/** Thread-local AD date format */
	private static final ThreadLocal<DateFormat> DF = adDateFormat();

	/* Class to filter for. */
	private final ADObjectClass objectClass;

	/* Date changed limits. */
	private final Long changedFrom;
	private final Long changedTo;

	/* Data created limits. */
	private final Long createdFrom;
	private final Long createdTo;

	/* `MemberOf' AD attribute. */
	private final String memberOf;
	/* `sAMAccountName' AD attribute. */
	private final String sAMAccountName;

	/* Vanilla constructor */
	private ADFilter(ADObjectClass objectClass, Long changedFrom, Long changedTo, Long createdFrom, Long createdTo,
			String memberOf, String sAMAccountName) {
		this.objectClass = objectClass;
		this.changedFrom = changedFrom;
		this.changedTo = changedTo;
		this.createdFrom = createdFrom;
		this.createdTo = createdTo;
		this.memberOf = memberOf;
		this.sAMAccountName = sAMAccountName;
	}

	/**
	 * Fluent ADFilter builder that constructs ADFilter instance.
	 */
	public static class Builder {
		/* Class to filter for. */
		private ADObjectClass objectClass;

		/* Date changed limits. */
		private Long changedFrom;
		private Long changedTo;

		/* Data created limits. */
		private Long createdFrom;
		private Long createdTo;

		/* `MemberOf' AD attribute. */
		private String memberOf;
		/* `sAMAccountName' AD attribute. */
		private String sAMAccountName;

		/** Sets an object class. */
		public Builder objectClass(ADObjectClass objectClass) {
			this.objectClass = objectClass;
			return this;
		}

		/** Sets the start of a modify timestamp interval. */
		public Builder changedFrom(Long changedFrom) {
			this.changedFrom = changedFrom;
			return this;
		}

		/** Sets the end of a modify timestamp interval. */
		public Builder changedTo(Long changedTo) {
			this.changedTo = changedTo;
			return this;
		}

		/** Sets the start of a created timestamp interval. */
		public Builder createdFrom(Long createdFrom) {
			this.createdFrom = createdFrom;
			return this;
		}

		/** Sets the end of a created timestamp interval. */
		public Builder createdTo(Long createdTo) {
			this.createdTo = createdTo;
			return this;
		}

		/** Sets the group to which every user should belong. */
		public Builder memberOf(String memberOf) {
			this.memberOf = memberOf;
			return this;
		}

		/** Sets the name of a user. */
		public Builder sAMAccountName(String sAMAccountName) {
			this.sAMAccountName = sAMAccountName;
			return this;
		}

		/** Constructs new ADFilter instance for the given parameters. */
		public ADFilter build() {
			return new ADFilter(objectClass, changedFrom, changedTo, createdFrom, createdTo, memberOf, sAMAccountName);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// All conditions are joined by AND; with nothing set, the result is the empty conjunction
		// "(&)".
		builder.append("(&");

		if (objectClass != null) {
			builder.append("(objectClass=").append(objectClass).append(")");
		}
		if (changedFrom != null) {
			builder.append("(whenChanged>=").append(adDateTime(changedFrom)).append(")");
		}
		if (changedTo != null) {
			builder.append("(whenChanged<=").append(adDateTime(changedTo)).append(")");
		}
		if (createdFrom != null) {
			builder.append("(whenCreated>=").append(adDateTime(createdFrom)).append(")");
		}
		if (createdTo != null) {
			builder.append("(whenCreated<=").append(adDateTime(createdTo)).append(")");
		}
		if (memberOf != null) {
			// Values are appended with LDAP filter escaping, so characters such as parentheses or '*'
			// match literally.
			builder.append("(memberOf=").append(UserManagementAD.escapeFilterValue(memberOf)).append(")");
		}
		if (sAMAccountName != null) {
			builder.append("(sAMAccountName=").append(UserManagementAD.escapeFilterValue(sAMAccountName)).append(")");
		}

		builder.append(")");

		return builder.toString();
	}

	/**
	 * Returns a thread-local instance of an AD date format.
	 */
	private static ThreadLocal<DateFormat> adDateFormat() {
		return ThreadLocal.withInitial(() -> {
			// Generalized time in GMT; for example 0 ms formats as "19700101000000.0Z".
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.S'Z'");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			return dateFormat;
		});
	}

	/**
	 * Formats unix timestamp (in milliseconds) according to AD rules.
	 *
	 * @param unixTimestamp
	 *            timestamp in milliseconds
	 * @return corresponding AD string
	 */
	private static String adDateTime(long unixTimestamp) {
		return DF.get().format(new Date(unixTimestamp));
	}
}
