package net.privozo.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the <code>${key}</code> places of a template, e.g.
 * <code>StringTemplate.buildString("DROP TABLE ${t}").replace("t", name).build()</code>.
 * Places whose key was not given stay as they are.
 */
public class StringTemplate {

	private static final Pattern PLACE = Pattern.compile("\\$\\{([^}]*)\\}");

	public static Builder buildString(String template) {
		return new Builder(template);
	}

	/**
	 * The same as {@link #buildString(String)}, for templates of SQL statements.
	 */
	public static Builder buildSql(String template) {
		return buildString(template);
	}

	public static class Builder {
		private final String template;
		private final Map<String,String> valueByKey = new HashMap<>();

		Builder(String template) {
			this.template = template;
		}

		public Builder replace(String key, String value) {
			valueByKey.put(key, value);
			return this;
		}

		public String build() {
			Matcher m = PLACE.matcher(template);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String value = valueByKey.get(m.group(1));
				m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
			}
			m.appendTail(sb);
			return sb.toString();
		}
	}
}
