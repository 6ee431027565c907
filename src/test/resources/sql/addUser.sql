insert into t_user (id, name, age) values ({id}, '{name}', {age})
