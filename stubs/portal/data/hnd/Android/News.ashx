<?xml version="1.0" encoding="utf-8"?>
<root>
	<item type="banner">
		<position>fill</position>
		<link>http://news-portal.example/promo/top?rnd=[rndID]</link>
		<img width="704" height="288">http://news-portal.example/img/banner_fill.png</img>
		<counter>http://news-portal.example/img/pixel.png?rnd=[rndID]</counter>
	</item>
	<item type="news">
		<title>Сборная объявила состав на &amp;quot;решающий&amp;quot; матч</title>
		<description>Главный тренер назвал 23 игрока.</description>
		<date>1797327000</date>
		<link>http://news-portal.example/hnd/Android/news/1.ashx</link>
		<img width="640" height="360">http://news-portal.example/img/news1.png</img>
	</item>
	<item type="news">
		<title>Чемпион продлил беспроигрышную серию до 15 матчей</title>
		<description>Победа в гостях со счётом 2:0.</description>
		<date>1797271500</date>
		<link>http://news-portal.example/hnd/Android/news/2.ashx</link>
		<img></img>
	</item>
	<item type="banner">
		<position>center</position>
		<link>http://news-portal.example/promo/middle</link>
		<img width="768" height="320">http://news-portal.example/img/banner_center.png</img>
		<counter></counter>
	</item>
	<item type="news">
		<title>Финал кубка пройдёт при полных трибунах</title>
		<description>Все билеты проданы.</description>
		<date>1797198000</date>
		<link>http://news-portal.example/hnd/Android/news/3.ashx</link>
		<img width="640" height="400">http://news-portal.example/img/news3.png</img>
	</item>
</root>
