-- The work log's tables (WorkLogEForm), columns in the order of its inserts.
create table if not exists eform_work_log (
    st_log_id varchar(36) primary key,
    st_desc varchar(4000),
    st_user varchar(200),
    dt_save timestamp
);

create table if not exists eform_work_log_item (
    st_item_id varchar(36) primary key,
    st_log_id varchar(36) not null references eform_work_log (st_log_id) on delete cascade,
    nm_year numeric(4),
    nm_month numeric(2),
    nm_day numeric(2),
    st_project varchar(200),
    st_task varchar(200),
    nm_hour numeric(5, 2),
    st_memo varchar(4000),
    dt_work timestamp
);
