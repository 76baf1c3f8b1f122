<?xml version="1.0" encoding="UTF-8"?>
<!-- Answer form: one check box per answer choice. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
 <xsl:output method="html" omit-xml-declaration="yes" indent="no"/>
 <xsl:template match="/question">
  <xsl:for-each select="answer_choices/answer_choice">
   <label><input type="checkbox" name="Q_{/question/name}" value="{name}">
    <xsl:if test="name = /question/default_answer"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
   </input><xsl:copy-of select="answer_text/node()"/></label><br/>
  </xsl:for-each>
 </xsl:template>
</xsl:stylesheet>
