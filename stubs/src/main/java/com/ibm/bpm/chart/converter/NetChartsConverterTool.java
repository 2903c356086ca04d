/*
 * Stand-in for IBM BPM's NetChartsConverterTool, which cannot be had outside the product.
 * Tells NetCharts CDL text (lines "Name = value;", not XML) and writes each of its
 * settings as a declaration of one JViews CSS rule.
 */
package com.ibm.bpm.chart.converter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetChartsConverterTool {
	private static final Pattern SETTING = Pattern.compile("^\\s*(\\w+)\\s*=\\s*(.*?)\\s*;\\s*$", Pattern.MULTILINE);

	private NetChartsConverterTool() {
	}

	public static boolean hasCDL(String text) {
		return !text.trim().startsWith("<") && SETTING.matcher(text).find();
	}

	/**
	 * @param withComments write the CDL setting above each declaration as a comment
	 * @param indent indent the declarations
	 */
	public static String convert(String cdl, boolean withComments, boolean indent) {
		StringBuilder css = new StringBuilder("chart {\n");
		Matcher setting = SETTING.matcher(cdl);
		while (setting.find()) {
			String prefix = indent ? "  " : "";
			if (withComments) {
				css.append(prefix).append("/* ").append(setting.group().trim()).append(" */\n");
			}
			css.append(prefix).append(setting.group(1)).append(": ").append(setting.group(2)).append(";\n");
		}
		return css.append("}\n").toString();
	}
}
