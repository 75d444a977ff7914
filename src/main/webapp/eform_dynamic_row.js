// eform4 client dynamic row script (placeholder)
