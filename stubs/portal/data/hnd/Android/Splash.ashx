<?xml version="1.0" encoding="utf-8"?>
<root>
	<item actual="1">
		<link>http://sports-portal.example/promo?rnd=[rndID]</link>
		<img>http://sports-portal.example/img/splash.png</img>
		<background>188A19</background>
		<counter>http://sports-portal.example/img/pixel.png?rnd=[rndID]</counter>
	</item>
</root>
