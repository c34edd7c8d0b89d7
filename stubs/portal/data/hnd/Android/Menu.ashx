<?xml version="1.0" encoding="utf-8"?>
<root>
	<item name="Новости">
		<sub name="Сборная" type="news" url="http://news-portal.example/hnd/Android/News.ashx?cat=team"/>
		<sub name="Еврокубки" type="news" url="http://news-portal.example/hnd/Android/News.ashx?cat=euro"/>
	</item>
	<item name="Чемпионат">
		<sub name="Матч-центр" type="match_center" url="http://news-portal.example/hnd/Android/FootballMatches.ashx"/>
		<sub name="Календарь команды" type="match_calendar" url="http://news-portal.example/hnd/Android/TeamCalendar.ashx"/>
		<sub name="Таблица" type="table" url="http://news-portal.example/hnd/Android/Table.ashx"/>
		<sub name="ТВ-программа" type="tv" url="http://news-portal.example/hnd/Android/TV.ashx"/>
	</item>
</root>
