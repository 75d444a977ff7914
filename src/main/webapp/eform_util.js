// eform4 client utility script (placeholder)
