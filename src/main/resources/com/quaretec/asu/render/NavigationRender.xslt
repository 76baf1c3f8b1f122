<?xml version="1.0" encoding="UTF-8"?>
<!-- Navigation: the sections of the current dialog (top stack frame), each with its step labels;
     the current step in bold, reached steps with a destination as links that navigate there. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
 <xsl:output method="html" omit-xml-declaration="yes" indent="no"/>
 <xsl:param name="entryPage"/>
 <xsl:template match="/navigation">
  <xsl:variable name="frame" select="stack/frame[last()]"/>
  <xsl:for-each select="chains/chain[@name = $frame/chain][last()]/sections/section">
   <div class="asu-nav-section"><xsl:value-of select="label"/>
    <ul>
     <xsl:for-each select="steps/step">
      <li>
       <xsl:choose>
        <xsl:when test="@name = $frame/currentStep"><b><xsl:value-of select="label"/></b></xsl:when>
        <xsl:when test="destination and @name = $frame/reachedSteps/reachedStep">
         <a href="{$entryPage}" onclick="document.frmScript.navNode.value='{destination}'; document.frmScript.cmd.value='navigate'; document.frmScript.submit(); return false;"><xsl:value-of select="label"/></a>
        </xsl:when>
        <xsl:otherwise><xsl:value-of select="label"/></xsl:otherwise>
       </xsl:choose>
      </li>
     </xsl:for-each>
    </ul>
   </div>
  </xsl:for-each>
 </xsl:template>
</xsl:stylesheet>
