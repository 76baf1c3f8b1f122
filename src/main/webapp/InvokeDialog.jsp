<%-- The page the UI commands open; it behaves as the entry page. --%>
<%@ include file="Main.jsp" %>
