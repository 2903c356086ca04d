/*
 * Implements DataExtractor by evaluating two configured XPath expressions against the document
 * that owns the object XML, and reports the fixed column names it was constructed with.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.client.persistence.common.DAOHelper;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.core.XMLUtilities;

import org.jdom.Element;

public class XPathDataExtractor implements DataExtractor {

    private String pkColumnName;
    private String dataColumnName;
    private String poIdXPath;
    private String dataXPath;

    public XPathDataExtractor(String pkColumnName, String dataColumnName, String poIdXPath, String dataXPath) {
        this.pkColumnName = pkColumnName;
        this.dataColumnName = dataColumnName;
        this.poIdXPath = poIdXPath;
        this.dataXPath = dataXPath;
    }

    @Override
    public String getPrimaryKeyColumnName() {
        return pkColumnName;
    }

    @Override
    public String getDataColumnName() {
        return dataColumnName;
    }

    @Override
    public ID getPoId(Element poXml) {
        // The expression is evaluated on the whole document, not only on poXml, so an absolute
        // path resolves from the document root.
        return ID.fromExternalString(XMLUtilities.getXPATHValue(poXml.getDocument(), poIdXPath));
    }

    @Override
    public Object getData(Element poXml) {
        // The XPath result string goes through DAOHelper.stringToByteArray before being returned.
        return DAOHelper.stringToByteArray(XMLUtilities.getXPATHValue(poXml.getDocument(), dataXPath));
    }
}
