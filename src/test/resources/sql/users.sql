select id, name, age from t_user where {condition} order by id
