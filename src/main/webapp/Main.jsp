<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
         import="com.quaretec.asu.util.URLUTF8Encoder,com.quaretec.asu.util.XMLUtil,com.quaretec.shr.ui.login.SSOManager,java.io.StringReader,javax.xml.parsers.DocumentBuilderFactory,org.w3c.dom.Element,org.w3c.dom.NodeList,org.xml.sax.InputSource" %>
<%@ taglib uri="http://quaretec.com/asu/tags" prefix="asu" %>
<%!
  static String field(Element record, String name) { return record.getElementsByTagName(name).item(0).getTextContent(); }
%>
<%
  // The form posts the sign-on token as a parameter; TagExecute reads it from the page and request attributes.
  String asuTokName = SSOManager.getComponentRegistry().getSessionID().getEpiSessionName();
  String asuTok = request.getParameter(asuTokName);
  if (asuTok != null && !asuTok.equals("null")) { request.setAttribute(asuTokName, asuTok); pageContext.setAttribute(asuTokName, asuTok); }
%>
<asu:execute/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>DialogViewer</title>
<script type="text/javascript">
  function asuSubmit(cmd) { var f = document.frmScript; f.cmd.value = cmd; f.submit(); }
</script>
</head>
<body>
<asu:ifdef content="error"><p class="asu-error"><asu:output content="error"/></p></asu:ifdef>
<asu:ifdef content="validationError"><p class="asu-error"><asu:output content="validationError"/></p></asu:ifdef>
<asu:ifndef content="terminate"><asu:ifdef content="navigation"><div class="asu-nav"><asu:output content="navigation"/></div></asu:ifdef></asu:ifndef>
<% if ("ListParkedDialogs".equals(request.getParameter("cmd")) && content.get("page") != null) {
     NodeList records = DocumentBuilderFactory.newInstance().newDocumentBuilder()
         .parse(new InputSource(new StringReader((String) content.get("page")))).getElementsByTagName("record"); %>
<h3><asu:string name="EDialogsParkedDialogs"/></h3>
<ul>
<% for (int i = 0; i < records.getLength(); i++) { Element r = (Element) records.item(i); %>
  <li><a href="Main.jsp?cmd=unpark&amp;parkSessionKey=<%= URLUTF8Encoder.encode(field(r, "ParkedSessionKey")) %>"><%= XMLUtil.normalize(field(r, "DialogName")) %></a> <%= XMLUtil.normalize(field(r, "ParkedTime")) %></li>
<% } %>
</ul>
<% } else { %>
<asu:ifdef content="page"><div class="asu-page"><asu:output content="page"/></div></asu:ifdef>
<% } %>
<asu:ifndef content="terminate"><asu:ifdef content="response_id">
  <asu:ifdef content="back"><button type="button" onclick="asuSubmit('back')"><asu:string name="EDialogsBack"/></button></asu:ifdef>
  <button type="button" onclick="asuSubmit('response')"><asu:string name="EDialogsNext"/></button>
  <asu:ifdef content="park"><button type="button" onclick="asuSubmit('park')"><asu:string name="EDialogsPark"/></button></asu:ifdef>
</asu:ifdef></asu:ifndef>
<p><a href="Main.jsp?cmd=ListParkedDialogs"><asu:string name="EDialogsParkedDialogs"/></a></p>
</body>
</html>
