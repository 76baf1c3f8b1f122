<?xml version="1.0" encoding="UTF-8"?>
<!-- Answer form: a multi-line text field holding the default answer. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
 <xsl:output method="html" omit-xml-declaration="yes" indent="no"/>
 <xsl:template match="/question">
  <textarea name="Q_{name}" rows="4" cols="40"><xsl:value-of select="default_answer"/></textarea>
 </xsl:template>
</xsl:stylesheet>
