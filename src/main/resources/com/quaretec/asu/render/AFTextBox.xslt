<?xml version="1.0" encoding="UTF-8"?>
<!-- Answer form: a one-line text field holding the default answer. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
 <xsl:output method="html" omit-xml-declaration="yes" indent="no"/>
 <xsl:template match="/question">
  <input type="text" name="Q_{name}" value="{default_answer}"/>
 </xsl:template>
</xsl:stylesheet>
