<?xml version="1.0" encoding="UTF-8"?>
<!-- Answer form: a drop-down list of the answer choices, led by an empty entry (no answer). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
 <xsl:output method="html" omit-xml-declaration="yes" indent="no"/>
 <xsl:template match="/question">
  <select name="Q_{name}">
   <option value=""></option>
   <xsl:for-each select="answer_choices/answer_choice">
    <option value="{name}">
     <xsl:if test="name = /question/default_answer"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
     <xsl:value-of select="answer_text"/>
    </option>
   </xsl:for-each>
  </select>
 </xsl:template>
</xsl:stylesheet>
