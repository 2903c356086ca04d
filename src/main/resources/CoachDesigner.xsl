<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the XML design of a coach into its HTML: one form, a fieldset a section, a labelled input a field. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="no"/>

  <xsl:template match="/coach">
    <html>
      <head><title><xsl:value-of select="@name"/></title></head>
      <body>
        <form name="{@name}">
          <xsl:apply-templates select="section"/>
        </form>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="section">
    <fieldset>
      <legend><xsl:value-of select="@title"/></legend>
      <xsl:apply-templates select="field"/>
    </fieldset>
  </xsl:template>

  <xsl:template match="field">
    <label for="{@binding}"><xsl:value-of select="@label"/></label>
    <input name="{@binding}" id="{@binding}"/>
  </xsl:template>
</xsl:stylesheet>
