<?xml version="1.0" encoding="UTF-8"?>
<!--
  单元格中的HTML(HTMLParser的文档：小写标签，无命名空间，img/@src已加上基路径)转换为XSL-FO。
  XSL_FOConvertor.addHTML把结果根元素的子元素放进单元格的fo:block，所以根的子元素都是fo:block可以包含的FO。
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fo="http://www.w3.org/1999/XSL/Format">

	<xsl:template match="/">
		<fo:block>
			<xsl:apply-templates select="*"/>
		</fo:block>
	</xsl:template>

	<!-- 文字放在fo:inline中，根的子元素只有元素也不会丢失文字 -->
	<xsl:template match="text()">
		<fo:inline><xsl:value-of select="."/></fo:inline>
	</xsl:template>

	<xsl:template match="head|script|style|title"/>

	<!-- 段落 -->
	<xsl:template match="p|div|center|blockquote|pre">
		<fo:block>
			<xsl:if test="self::p">
				<xsl:attribute name="space-after">0.5em</xsl:attribute>
			</xsl:if>
			<xsl:if test="self::center or @align='center'">
				<xsl:attribute name="text-align">center</xsl:attribute>
			</xsl:if>
			<xsl:if test="self::pre">
				<xsl:attribute name="white-space-collapse">false</xsl:attribute>
				<xsl:attribute name="linefeed-treatment">preserve</xsl:attribute>
			</xsl:if>
			<xsl:apply-templates/>
		</fo:block>
	</xsl:template>

	<xsl:template match="h1|h2|h3|h4|h5|h6">
		<fo:block font-weight="bold" space-after="0.5em">
			<xsl:attribute name="font-size">
				<xsl:value-of select="24 - 2 * substring(local-name(), 2)"/>pt</xsl:attribute>
			<xsl:apply-templates/>
		</fo:block>
	</xsl:template>

	<!-- 换行 -->
	<xsl:template match="br">
		<fo:block/>
	</xsl:template>

	<xsl:template match="hr">
		<fo:block border-bottom="0.5pt solid black"/>
	</xsl:template>

	<!-- 粗体、斜体、下划线、字体 -->
	<xsl:template match="b|strong">
		<fo:inline font-weight="bold"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="i|em">
		<fo:inline font-style="italic"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="u">
		<fo:inline text-decoration="underline"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="font">
		<fo:inline>
			<xsl:if test="@color">
				<xsl:attribute name="color"><xsl:value-of select="@color"/></xsl:attribute>
			</xsl:if>
			<xsl:if test="@face">
				<xsl:attribute name="font-family"><xsl:value-of select="@face"/></xsl:attribute>
			</xsl:if>
			<!-- HTML的字号1到7 -->
			<xsl:if test="number(@size) &gt;= 1 and number(@size) &lt;= 7">
				<xsl:attribute name="font-size">
					<xsl:value-of select="substring-before(substring-after(' 1:8pt 2:10pt 3:12pt 4:14pt 5:18pt 6:24pt 7:36pt ', concat(' ', number(@size), ':')), ' ')"/>
				</xsl:attribute>
			</xsl:if>
			<xsl:apply-templates/>
		</fo:inline>
	</xsl:template>

	<!-- 链接 -->
	<xsl:template match="a[@href]">
		<fo:basic-link external-destination="url('{@href}')" color="blue" text-decoration="underline">
			<xsl:apply-templates/>
		</fo:basic-link>
	</xsl:template>

	<!-- 图片 -->
	<xsl:template match="img">
		<fo:external-graphic src="url('{@src}')">
			<xsl:if test="@width">
				<xsl:attribute name="content-width"><xsl:value-of select="@width"/>px</xsl:attribute>
			</xsl:if>
			<xsl:if test="@height">
				<xsl:attribute name="content-height"><xsl:value-of select="@height"/>px</xsl:attribute>
			</xsl:if>
		</fo:external-graphic>
	</xsl:template>

	<!-- 列表 -->
	<xsl:template match="ul|ol">
		<fo:list-block provisional-distance-between-starts="1.5em" provisional-label-separation="0.5em">
			<xsl:apply-templates select="li"/>
		</fo:list-block>
	</xsl:template>

	<xsl:template match="li">
		<fo:list-item>
			<fo:list-item-label end-indent="label-end()">
				<fo:block>
					<xsl:choose>
						<xsl:when test="parent::ol"><xsl:value-of select="count(preceding-sibling::li) + 1"/>.</xsl:when>
						<xsl:otherwise>&#8226;</xsl:otherwise>
					</xsl:choose>
				</fo:block>
			</fo:list-item-label>
			<fo:list-item-body start-indent="body-start()">
				<fo:block><xsl:apply-templates/></fo:block>
			</fo:list-item-body>
		</fo:list-item>
	</xsl:template>

	<!-- 表格 -->
	<xsl:template match="table">
		<fo:table table-layout="fixed" width="100%">
			<fo:table-body>
				<xsl:apply-templates select="tr|*/tr"/>
			</fo:table-body>
		</fo:table>
	</xsl:template>

	<xsl:template match="tr">
		<fo:table-row>
			<xsl:apply-templates select="td|th"/>
		</fo:table-row>
	</xsl:template>

	<xsl:template match="td|th">
		<fo:table-cell padding="1pt">
			<xsl:if test="ancestor::table[1][@border and @border != '0']">
				<xsl:attribute name="border">0.5pt solid black</xsl:attribute>
			</xsl:if>
			<xsl:if test="@colspan">
				<xsl:attribute name="number-columns-spanned"><xsl:value-of select="@colspan"/></xsl:attribute>
			</xsl:if>
			<xsl:if test="@rowspan">
				<xsl:attribute name="number-rows-spanned"><xsl:value-of select="@rowspan"/></xsl:attribute>
			</xsl:if>
			<fo:block>
				<xsl:if test="self::th">
					<xsl:attribute name="font-weight">bold</xsl:attribute>
				</xsl:if>
				<xsl:apply-templates/>
			</fo:block>
		</fo:table-cell>
	</xsl:template>
</xsl:stylesheet>
