/*
 * Gives a table's key and data column names and reads a persisted object's ID and data from its
 * XML.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.client.persistence.common.ID;

import org.jdom.Element;

public interface DataExtractor {
	String getPrimaryKeyColumnName();
	String getDataColumnName();
	ID getPoId(Element poXml);
	Object getData(Element poXml);
}
