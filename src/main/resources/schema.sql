-- Tables that the SQL files of BusDataPreparer load into.
create table if not exists schedule3 (routeid varchar(64), goback varchar(2), days varchar(8), departure varchar(8), origin varchar(255), stoptimes text, kind varchar(8), stops int, stops2 int);
create table if not exists frequency3 (routeid varchar(64), goback varchar(2), days varchar(8), starttime varchar(8), endtime varchar(8), minheadway varchar(8), maxheadway varchar(8));
