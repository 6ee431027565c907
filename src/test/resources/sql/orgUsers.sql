select '{ENV.org}' org, name from {RESOURCE.table} where {condition}
