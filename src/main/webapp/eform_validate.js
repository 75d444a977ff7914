// eform4 client validation script (placeholder)
